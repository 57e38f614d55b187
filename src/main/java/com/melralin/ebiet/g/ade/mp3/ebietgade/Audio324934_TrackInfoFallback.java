/*
 * A Runnable that shows the track info view with no fetched metadata. It closes the item dialog
 * and clears the pending task and item. Title and description come from the item, while artist,
 * album, year and shoutcast are blanked. It then resets scrolling, marks the view as showing and
 * opens the view dialog, matching the metadata listener's null-TrackInfo case.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

final class Audio324934_TrackInfoFallback implements Runnable
{
    final Audio324934 activity;
    final AudioItem item;

    Audio324934_TrackInfoFallback(Audio324934 activity, AudioItem audioItem)
    {
      super();
      this.activity = activity;
      item = audioItem;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(Audio324934.DIALOGID_TRACKINFOITEM);
      activity.clearTrackInfoTask();
      activity.clearPendingTrackItem();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.resetTrackInfoScroll();
      activity.showingTrackInfo = true;
      activity.showDialog(Audio324934.DIALOGID_TRACKINFOVIEW);
    }
}
