package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * Fallback that shows track info with only the item's own title and description.
 */
final class Audio324826_TrackInfoFallback
	implements Runnable
{

	final Audio324826 owner;
	final AudioItem item;

	Audio324826_TrackInfoFallback(Audio324826 audio324826, AudioItem audioitem)
	{
		super();
		owner = audio324826;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Unlike the metadata path, this runs before the fields are filled in.
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
