package com.melralin.ebiet.g.ade.mp3.ebietgade;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Theme look-ups: the resource a theme attribute names, a theme built from a style, and the colours
 * the screens take from a theme.
 */
public class ThemeUtils {

	/** The resource id the context's theme gives the attribute, or 0 when it gives none. */
	public static int getResourceIdFromAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are followed to the final value. resourceId is 0 when the attribute holds a
		// literal rather than a resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context's theme with the style (for example a theme overlay) applied on top. */
	public static Resources.Theme createTheme(Context context, int styleResId) {
		Resources.Theme theme = context.getResources().newTheme();
		// The context's theme is copied first so the style only overrides it. Forcing applyStyle
		// makes the style's values replace ones already set.
		theme.setTo(context.getTheme());
		theme.applyStyle(styleResId, true);
		return theme;
	}

	/** The theme's primary text colour, used for icons and text on its background. */
	public static int getTextColor(Resources.Theme theme) {
		// 0 is transparent black, returned when the theme has no primary text colour.
		return getColor(theme, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary (dimmed) text colour, or the default colour when it has none. */
	public static int getSecondaryTextColor(Resources.Theme theme, int defaultColor) {
		return getColor(theme, android.R.attr.textColorSecondary, defaultColor);
	}

	/** The colour the context's theme gives the attribute, or 0 when it gives none. */
	public static int getColorFromAttr(Context context, int attr) {
		return getColor(context.getTheme(), attr, 0);
	}

	private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, defaultColor);
		} finally {
			// The TypedArray is pooled, so it is recycled even when getColor throws and must not
			// be used afterwards.
			values.recycle();
		}
	}
}
