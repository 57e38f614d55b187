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
  public final void onComplete(TrackInfo playlistData)
  {
    this.activity.showTrackInfo(this.item, playlistData);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 are recorded; every other code is dropped and leaves the last
    // message unchanged.
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadHtml = message;
  }
}
