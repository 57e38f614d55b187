package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a long toast. The value 1 equals Toast.LENGTH_LONG.
 */
final class Audio324934_TrackInfoFailure implements Runnable
{
    final Audio324934 activity;

    Audio324934_TrackInfoFailure(Audio324934 cRunnable)
    {
      super();
      activity = cRunnable;
    }

    @Override
    public final void run()
    {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
