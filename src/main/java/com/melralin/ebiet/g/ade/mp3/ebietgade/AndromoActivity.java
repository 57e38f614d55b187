package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: sets the screen's content view, its title and the action bar (Up
 * when a parent screen is reachable), asks the screen for its theme colours once it is built, and
 * passes on the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

	/** Answers whether a screen's parent screen can be reached with Up. */
	public static class ActivityHelper {

		/**
		 * True when the screen names a parent screen of this app and the theme type is "material",
		 * whose action bar carries the Up arrow.
		 */
		public boolean checkParentReachable(Activity activity, String themeType) {
			return "material".equals(themeType) && activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).findParentScreen() != null;
		}
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the screens this one is opened from. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	/**
	 * Drives both the Up arrow set in onCreate and whether Home is handled in
	 * onOptionsItemSelected.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * When false the action bar is hidden, so the Up setting is never applied.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the toolbar colours are known: the background colour and the colour of its
	 * action items, each -1 for the theme's own colour.
	 */
	protected abstract void onToolbarSwatchReady(int defaultColor, int actionItemColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		// A theme without an action bar skips both the Up setting and the hiding.
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No swatch is taken from artwork: the screen uses its theme colours.
		onToolbarSwatchReady(-1, -1);
		// Posted to the decor view so onDelayedAdLoad runs on the main thread after onPostCreate
		// returns, not during creation.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu; the menu shows. The flag asks for the base's own items,
	 * of which this app has none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
		// The inflater and the flag go unused; the platform's own result is returned.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is taken over only when a parent is reachable; otherwise the platform handles it.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// navigateUpTo finishes this screen and, if the parent is already in the task, every
			// screen above it.
			return navigateUpTo(new Intent().setComponent(findParentScreen()));
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called after the screen is shown, when its ads may load. */
	public void onDelayedAdLoad() {
	}

	/** The object kept across a configuration change; the base keeps none. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Final, so screens keep state across a configuration change through
		// onRetainCustomNonConfigurationInstance instead.
		return onRetainCustomNonConfigurationInstance();
	}

	/** The first of getParentClassNamesArray() that is a screen of this app, or null. */
	private ComponentName findParentScreen() {
		// Entries are tried in order; the first declared screen wins.
		for (String className : getParentClassNamesArray()) {
			ComponentName parent = new ComponentName(this, className);
			try {
				// Throws NameNotFoundException when the class is not an activity declared by this
				// package.
				getPackageManager().getActivityInfo(parent, 0);
				return parent;
			} catch (PackageManager.NameNotFoundException e) {
				// not a screen of this app; try the next
			}
		}
		return null;
	}
}
