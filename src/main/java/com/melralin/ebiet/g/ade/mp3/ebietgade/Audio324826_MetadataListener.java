package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * Fills the track info fields for one item from the loaded metadata, then shows dialog 2.
 */
final class Audio324826_MetadataListener
	implements MetadataListener
{

	final Audio324826 owner;
	final AudioItem item;

	Audio324826_MetadataListener(Audio324826 audio324826, AudioItem audioitem)
	{
		super();
		owner = audio324826;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dismisses dialog 3 before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the item title and empty artist, album and
		// year.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDisplay();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
