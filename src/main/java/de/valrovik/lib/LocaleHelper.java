package de.valrovik.lib;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locale dependent formatting and text helpers.
 */
public final class LocaleHelper {
	private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

	private LocaleHelper() {
	}

	/**
	 * The locale the resources are shown in.
	 */
	public static Locale getLocale(Resources resources) {
		return resources.getConfiguration().locale;
	}

	public static String getLanguage(Resources resources) {
		return getLocale(resources).getLanguage();
	}

	/**
	 * Formats a byte count with a binary unit, for example 1572864 as "1.5 MB".
	 */
	public static String formatSize(long size, Locale locale) {
		double value = size;
		int unit = 0;
		// Stops at TB, so 2048 TB stays "2048.0 TB" instead of moving on.
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Plain bytes get no decimals: 1023 gives "1023 B" and 1536 gives "1.5 KB". A negative
		// size stays in bytes.
		return String.format(locale, unit == 0 ? "%.0f %s" : "%.1f %s", value, SIZE_UNITS[unit]);
	}

	/**
	 * Renders HTML. The framework handles ul and li itself, so they are renamed to ul_ and li_,
	 * which reach the tag handler (it drops the trailing underscore).
	 */
	public static CharSequence fromHtml(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		// The \b matches only the whole names ul and li, so <ul> and </li> change and <ulx> does
		// not. Case is ignored and attributes are kept.
		String source = html.replaceAll("(?i)<(/?)(ul|li)\\b", "<$1$2_");
		return Html.fromHtml(source, imageGetter, tagHandler);
	}

	/**
	 * Returns the candidate closest to value; on a tie the first one.
	 */
	public static int roundToNearest(float value, int[] candidates) {
		// candidates must not be empty, or index 0 throws.
		int nearest = candidates[0];
		for (int candidate : candidates) {
			// Strict less-than keeps the earlier candidate on a tie: 2.5 among {2, 3} gives 2.
			if (Math.abs(value - candidate) < Math.abs(value - nearest)) {
				nearest = candidate;
			}
		}
		return nearest;
	}

	/**
	 * Builds dialog items from an array of string references. An entry is left out when
	 * visibility maps its string id to false (a missing entry means visible). positionToStringId
	 * receives the string id of every item by its position in the result.
	 */
	public static CharSequence[] buildMenuItems(Resources resources, int arrayId, SparseBooleanArray visibility,
			SparseIntArray positionToStringId) {
		TypedArray entries = resources.obtainTypedArray(arrayId);
		List<CharSequence> items = new ArrayList<>();
		for (int i = 0; i < entries.length(); i++) {
			// An entry that is not a resource reference gives id 0.
			int stringId = entries.getResourceId(i, 0);
			if (visibility.get(stringId, true)) {
				// The key is the position in the result, so a hidden entry moves the later ones
				// down by one.
				positionToStringId.put(items.size(), stringId);
				items.add(resources.getText(stringId));
			}
		}
		// Recycled only after the loop; the TypedArray can't be read after this.
		entries.recycle();
		return items.toArray(new CharSequence[0]);
	}
}
