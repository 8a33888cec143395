package de.valrovik.lib.track.profile;

import java.util.Locale;

/**
 * Parses the units part of an "ep:&lt;units&gt;" image source in a track description.
 */
public final class UnitParser {

	private UnitParser() {
	}

	/**
	 * "ft", "feet" and "imperial" (any case) give FEET; anything else, such as "m" or "metric",
	 * gives METRES.
	 */
	public static Units parse(String text) {
		String units = text.trim().toLowerCase(Locale.ROOT);
		if (units.equals("ft") || units.equals("feet") || units.equals("imperial")) {
			return Units.FEET;
		}
		return Units.METRES;
	}
}
