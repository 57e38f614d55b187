/*
 * Opens the given Audio324911's track-info dialog using only the AudioItem's title and
 * description. It first clears the lookup task and the pending item, sets artist, album, year and
 * shoutcast to empty strings, and resets the scroll before showing the dialog.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324848_TrackInfoFallback
  implements Runnable
{
  final Audio324911 activity;
  final AudioItem item;

  Audio324848_TrackInfoFallback(Audio324911 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio324911.DIALOG_GET_TRACK_INFO);
    this.activity.clearTrackInfoTask();
    this.activity.clearPendingTrackItem();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio324911.DIALOG_TRACK_INFO);
  }
}
