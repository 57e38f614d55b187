package android.support.v4.view;

import android.view.MenuItem;

import com.melralin.ebiet.g.ade.mp3.ebietgade.R;

/**
 * Stand-in for the support library's menu-item helper, under the shortened name its callers use
 * (no registry here serves the support library): b() puts a spinning progress view in the item's
 * place, a() takes it away again.
 */
public class g {

	/** Clears the item's action view, so the item shows its title or icon again. */
	public static void a(MenuItem item) {
		item.setActionView(null);
	}

	/** Sets an indeterminate progress bar as the item's action view. */
	public static void b(MenuItem item) {
		item.setActionView(R.layout.action_progress);
	}
}
