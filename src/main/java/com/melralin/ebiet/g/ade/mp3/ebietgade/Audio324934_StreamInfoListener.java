package com.melralin.ebiet.g.ade.mp3.ebietgade;

/**
 * Playlist fetch callback bound to one activity and one audio item.
 */
final class Audio324934_StreamInfoListener implements PlaylistCallbacks.CompletionListener
{
    final Audio324934 activity;
    final AudioItem item;

    Audio324934_StreamInfoListener(Audio324934 visualizer, AudioItem audioItem)
    {
      super();
      activity = visualizer;
      item = audioItem;
    }

    @Override
    public final void onComplete(TrackInfo playlistdata)
    {
      activity.showTrackInfo(item, playlistdata);
    }

    @Override
    public final void onError(String s, int i)
    {
      // Only error codes -3 and -1 keep the failing text in lastBadHtml. Any other code is
      // ignored.
      switch (i)
      {
        case -3:
        case -1:
          activity.lastBadHtml = s;
          break;
      }
    }
}
