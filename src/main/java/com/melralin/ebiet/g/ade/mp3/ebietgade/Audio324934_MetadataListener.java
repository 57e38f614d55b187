package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * Fills the track info fields from the fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio324934_MetadataListener implements MetadataListener
{
    final Audio324934 activity;
    final AudioItem item;

    Audio324934_MetadataListener(Audio324934 cRunnable, AudioItem audioItem)
    {
      super();
      activity = cRunnable;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      // With no metadata, artist, album and year become empty strings rather than null, so the
      // dialog always has text to show.
      if (trackinfo != null)
      {
        activity.trackInfoArtist = trackinfo.artist;
        activity.trackInfoAlbum = trackinfo.album;
        activity.trackInfoYear = trackinfo.year;
      }
      else
      {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoDisplay();
      activity.showingTrackInfo = true;
      activity.prepareTrackInfo();
      activity.showDialog(2);
    }
}
