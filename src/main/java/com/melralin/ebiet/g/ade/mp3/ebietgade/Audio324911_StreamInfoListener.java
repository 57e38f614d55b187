/*
 * Hands a finished stream lookup to the Audio324911's showTrackInfo together with the stored
 * AudioItem. On error it records the URL in lastBadHtml.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324911_StreamInfoListener
  implements PlaylistCallbacks.CompletionListener
{
  final Audio324911 activity;
  final AudioItem item;

  Audio324911_StreamInfoListener(Audio324911 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onComplete(TrackInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_BAD_PAGE and ERROR_NO_PAGE record the URL; any other code leaves lastBadHtml
    // unchanged.
    if ((code != HtmlFetchTask.ERROR_BAD_PAGE) && (code != HtmlFetchTask.ERROR_NO_PAGE))
      return;
    this.activity.lastBadHtml = url;
  }
}
