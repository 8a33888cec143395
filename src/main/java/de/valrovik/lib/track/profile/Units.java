package de.valrovik.lib.track.profile;

/**
 * The unit elevations are shown in. Distances are always shown in kilometres, the unit of
 * ElevationProfile.
 */
public enum Units {
	METRES("m", 1.0f),
	/**
	 * About 3.2808 feet per metre, so 100 m shows as about 328.1 ft.
	 */
	FEET("ft", 1.0f / 0.3048f);

	private final String label;
	private final float perMetre;

	Units(String label, float perMetre) {
		this.label = label;
		this.perMetre = perMetre;
	}

	/** Converts an elevation in metres to this unit. */
	public float toElevation(float metres) {
		return metres * perMetre;
	}

	/** The unit symbol, "m" or "ft". */
	public String getLabel() {
		return label;
	}
}
