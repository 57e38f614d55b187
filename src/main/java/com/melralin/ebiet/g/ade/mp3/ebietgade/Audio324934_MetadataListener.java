/*
 * When metadata for an item arrives, this listener closes the item dialog and clears the pending
 * task. It fills the activity's track-info fields from the item's title and description plus the
 * returned artist, album and year, then opens the view dialog. A null TrackInfo blanks artist,
 * album and year but still shows the dialog. Shoutcast is always blanked.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324934_MetadataListener implements MetadataListener
{
    final Audio324934 activity;
    final AudioItem item;

    Audio324934_MetadataListener(Audio324934 activity, AudioItem audioItem)
    {
      super();
      this.activity = activity;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      activity.removeDialog(Audio324934.DIALOGID_TRACKINFOITEM);
      activity.clearTrackInfoTask();
      activity.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
      }
      else
      {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.clearPendingTrackItem();
      activity.showDialog(Audio324934.DIALOGID_TRACKINFOVIEW);
    }
}
