package de.valrovik.lib;

/**
 * Details of single POIs.
 */
public interface PoiProvider {

	/**
	 * Returns the special information (HTML) of the POI with the given id, in the given locale
	 * such as "de_DE".
	 */
	String specialPOIInfo(int poi, String locale);

}
