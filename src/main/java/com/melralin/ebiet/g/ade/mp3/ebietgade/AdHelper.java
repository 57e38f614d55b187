package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows nothing and leaves the ad
 * layout empty.
 */
public class AdHelper {

	/** Would fill the layout with a content ad; shows nothing. */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	/** Would refresh the ads when a screen comes back; does nothing. */
	public static void onActivityRestart() {
	}
}
