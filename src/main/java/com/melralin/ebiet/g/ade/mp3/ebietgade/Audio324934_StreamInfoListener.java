/*
 * Passes stream-info results for one item to the activity. A completed lookup goes to
 * showTrackInfo together with the item. A bad-page or no-page error records the failing URL in
 * lastBadHtml. Any other error code is ignored.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324934_StreamInfoListener implements PlaylistCallbacks.CompletionListener
{
    final Audio324934 activity;
    final AudioItem item;

    Audio324934_StreamInfoListener(Audio324934 activity, AudioItem audioItem)
    {
      super();
      this.activity = activity;
      item = audioItem;
    }

    @Override
    public final void onComplete(TrackInfo trackInfo)
    {
      activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code)
    {
      switch (code)
      {
        case HtmlFetchTask.ERROR_BAD_PAGE:
        case HtmlFetchTask.ERROR_NO_PAGE:
          activity.lastBadHtml = url;
          break;
      }
    }
}
