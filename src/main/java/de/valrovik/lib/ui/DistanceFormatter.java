/*
 * Formats distances with a unit after a hair space, in the locale of the given context or explicit
 * locale. Values under 1000 m are written as whole metres, and larger ones as kilometres whose
 * decimal places shrink as the value grows.
 */
package de.valrovik.lib.ui;

import android.content.Context;

import de.valrovik.lib.LocaleHelper;

import java.util.Locale;

public class DistanceFormatter {
	/**
	 * Patterns with 0, 1 and 2 decimals, each followed by a separator char and a unit string.
	 */
	private static final String FORMATS[] = new String[] {
			"%.0f%c%s", "%.1f%c%s", "%.2f%c%s"
	};

	public static String formatKilometers(double kilometers, Context context) {
		return formatKilometers(kilometers, LocaleHelper.getLocale(context.getResources()));
	}

	/**
	 * Always whole kilometres, for example 12.6 → "13 km".
	 */
	private static String formatKilometers(double kilometers, Locale locale) {
		return String.format(locale,
				FORMATS[0],
				kilometers,
				'\u200a',
				"km"
				);
	}

	public static String formatMeters(double meters, Context context) {
		return formatMeters(meters, LocaleHelper.getLocale(context.getResources()));
	}

	public static String formatMeters(double meters, Locale locale) {
		return String.format(locale,
				FORMATS[0],
				meters,
				'\u200a',
				"m"
				);
	}

	/**
	 * Below 10 km the pattern has two decimals, below 30 km one, and from 30 km on none. For
	 * example, 2500 m is 2.5 km and gives "2.50 km".
	 */
	private static String pickPattern(double kilometers) {
		return kilometers < 10
				? FORMATS[2]
						: kilometers < 30
						? FORMATS[1]
								: FORMATS[0];
	}

	/**
	 * Precision comes from average, not from distance. For example, distance 12000 with average
	 * 5000 uses two decimals: "12.00 km".
	 */
	public static String formatDistance(double distance, double average, Locale locale) {
		if (distance < 1000) {
			return formatMeters(distance, locale);
		} else {
			return String.format(locale, pickPattern(average / 1000),
					distance / 1000,
					'\u200a',
					"km");
		}
	}

	public static String formatDistanceAuto(double meters, Context context) {
		return formatDistanceAuto(meters, LocaleHelper.getLocale(context.getResources()));
	}

	public static String formatDistanceAuto(double meters, Locale locale) {
		if (meters < 1000) {
			return formatMeters(meters, locale);
		} else {
			double kilometers = meters / 1000;
			return String.format(locale,
					pickPattern(kilometers),
					kilometers,
					'\u200a',
					"km"
					);
		}
	}
}
