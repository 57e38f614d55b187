package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.content.Context;

/**
 * The app's identity as the screens show it: its station id (the resource id of the app's name)
 * and that name.
 */
public class AppUtils {

	/** The station id: the resource id of the app's label. */
	public static int getStationId(Context context) {
		// This is 0 when the label is a literal string rather than a resource.
		return context.getApplicationInfo().labelRes;
	}

	/** The name for a station id; without a valid id, the app's label. */
	public static String getAppName(Context context, int stationId) {
		// An id of 0, as getStationId gives without a label resource, falls back to loadLabel.
		if (stationId > 0) {
			return context.getString(stationId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
