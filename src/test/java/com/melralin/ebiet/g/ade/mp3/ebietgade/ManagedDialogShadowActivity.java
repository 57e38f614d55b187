package com.melralin.ebiet.g.ade.mp3.ebietgade;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs behave as on a phone: showDialog prepares the dialog every time and
 * dismissDialog / removeDialog dismiss it, through Activity's own code. Registered for every run in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadowActivity extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// @Direct calls reach Activity's own code rather than this shadow again, so there is no
		// recursion.
		return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).removeDialog(id);
	}

	/**
	 * The methods mirror Activity's signatures exactly. A mismatch fails only when the method is
	 * called.
	 */
	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
