package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * Fallback when no metadata is used: it shows dialog 2 with only the item's title and description.
 */
final class Audio324934_TrackInfoFallback implements Runnable
{
    final Audio324934 activity;
    final AudioItem item;

    Audio324934_TrackInfoFallback(Audio324934 audio, AudioItem audioItem)
    {
      super();
      activity = audio;
      item = audioItem;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.prepareTrackInfo();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoDisplay();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
}
