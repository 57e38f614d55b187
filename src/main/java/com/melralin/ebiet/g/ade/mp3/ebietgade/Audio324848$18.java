package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324848$18
  implements Runnable
{
  final Audio324848 activity;
  final AudioItem item;

  Audio324848$18(Audio324848 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This shows the same dialog as the metadata callback but always with empty tag fields, as for
    // a null result.
    this.activity.removeDialog(3);
    Audio324848.access$5100(this.activity);
    Audio324848.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio324848.access$4900(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
