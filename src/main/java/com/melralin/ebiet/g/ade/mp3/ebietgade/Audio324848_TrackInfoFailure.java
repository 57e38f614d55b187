/*
 * Dismisses the given Audio324911's DIALOG_GET_TRACK_INFO dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.widget.Toast;

final class Audio324848_TrackInfoFailure
  implements Runnable
{
  final Audio324911 activity;

  Audio324848_TrackInfoFailure(Audio324911 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio324911.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
