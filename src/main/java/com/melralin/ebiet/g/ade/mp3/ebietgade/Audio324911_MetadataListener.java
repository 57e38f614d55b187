/*
 * Fills the given Audio324911's track-info fields from a metadata lookup result and opens its
 * DIALOG_TRACK_INFO dialog. Title and description come from the stored AudioItem, and artist,
 * album and year come from the TrackInfo.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324911_MetadataListener
  implements MetadataListener
{
  final Audio324911 activity;
  final AudioItem item;

  Audio324911_MetadataListener(Audio324911 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio324911.DIALOG_GET_TRACK_INFO);
    this.activity.clearTrackInfoTask();
    this.activity.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year set to empty strings
    // instead of null.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.clearPendingTrackItem();
    this.activity.showDialog(Audio324911.DIALOG_TRACK_INFO);
  }
}
