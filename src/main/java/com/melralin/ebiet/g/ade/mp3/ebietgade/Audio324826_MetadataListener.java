/*
 * Handles a metadata lookup result for one audio item: it closes the progress dialog, fills the
 * owner's track-info fields from the result and the item, and then shows the track-info dialog.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324826_MetadataListener
	implements MetadataListener
{

	final Audio324826 owner;
	final AudioItem item;

	Audio324826_MetadataListener(Audio324826 activity, AudioItem audioItem)
	{
		super();
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio324826.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackItem();
		owner.showDialog(Audio324826.DIALOG_TRACK_INFO);
	}
}
