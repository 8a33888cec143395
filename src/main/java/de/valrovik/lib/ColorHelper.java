package de.valrovik.lib;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colour helpers.
 */
public final class ColorHelper {

	private ColorHelper() {
	}

	/**
	 * Resolves a colour attribute of the context's theme, for example
	 * android.R.attr.colorBackground. Returns def when the theme does not define the attribute as
	 * a colour.
	 */
	public static int getThemeColor(Context context, int attr, int def) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return def;
		}
		// The theme holds the colour value itself.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// The attribute points at a colour resource, so it is resolved through the resources with
		// this theme.
		if (value.resourceId != 0) {
			return context.getResources().getColor(value.resourceId, context.getTheme());
		}
		return def;
	}

	/**
	 * Returns the colour with its alpha set to the given fraction (0..1) of full opacity.
	 */
	public static int withAlpha(int color, float alpha) {
		// Clamped to 0..1, then scaled and rounded: 0.5 gives round(127.5) = 128, i.e. alpha 0x80.
		int a = Math.round(Math.max(0.0f, Math.min(1.0f, alpha)) * 255.0f);
		// The colour's own alpha is dropped and replaced, keeping only its RGB bits.
		return (color & 0x00FFFFFF) | (a << 24);
	}

}
