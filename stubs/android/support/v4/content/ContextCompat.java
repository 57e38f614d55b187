package android.support.v4.content;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat (no registry here serves the support library):
 * only the member the screens call, handed on to the framework.
 */
public class ContextCompat {

	/**
	 * Needs API 23, unlike the library.
	 */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
