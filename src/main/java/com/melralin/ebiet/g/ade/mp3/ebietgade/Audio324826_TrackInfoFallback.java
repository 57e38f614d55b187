/*
 * Shows the track-info dialog for an item without fetched metadata: it closes the progress dialog,
 * clears the pending lookup, fills the title and description from the item, leaves the other
 * fields empty, and opens the dialog.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324826_TrackInfoFallback
	implements Runnable
{

	final Audio324826 owner;
	final AudioItem item;

	Audio324826_TrackInfoFallback(Audio324826 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio324826.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfoTask();
		owner.clearPendingTrackItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio324826.DIALOG_TRACK_INFO);
	}
}
