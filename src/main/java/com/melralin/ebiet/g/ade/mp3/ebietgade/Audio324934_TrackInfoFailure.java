/*
 * A Runnable for the case where track info cannot be fetched. It closes the activity's track info
 * item dialog and tells the user, through the unable_to_get_track_info string, that no info was
 * found.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a long toast.
 */
final class Audio324934_TrackInfoFailure implements Runnable
{
    final Audio324934 activity;

    Audio324934_TrackInfoFailure(Audio324934 activity)
    {
      super();
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(Audio324934.DIALOGID_TRACKINFOITEM);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
