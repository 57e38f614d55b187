/*
 * Closes the owner's track-info progress dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.widget.Toast;

final class Audio324826_TrackInfoFailure
	implements Runnable
{

	final Audio324826 owner;

	Audio324826_TrackInfoFailure(Audio324826 activity)
	{
		super();
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio324826.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
