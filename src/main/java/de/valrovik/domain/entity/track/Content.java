package de.valrovik.domain.entity.track;

import java.util.Map;

/**
 * Description of a track: a text (plain or HTML), an optional elevation profile and the pictures
 * the HTML refers to as "pic:<id>".
 */
public class Content {

	private final String text;
	private final boolean plainText;
	private final ElevationProfile elevationProfile;
	private final Map<String, Image> images;

	/**
	 * @param text
	 *            the description, null or empty when there is none
	 * @param plainText
	 *            true for plain text, false for HTML
	 * @param elevationProfile
	 *            the profile, or null
	 * @param images
	 *            the pictures by id, or null
	 */
	public Content(String text, boolean plainText, ElevationProfile elevationProfile, Map<String, Image> images) {
		this.text = text;
		this.plainText = plainText;
		this.elevationProfile = elevationProfile;
		this.images = images;
	}

	public boolean hasText() {
		// Null and empty both count as no text, so test this before using getText.
		return this.text != null && !this.text.isEmpty();
	}

	public boolean isPlainText() {
		return this.plainText;
	}

	public String getText() {
		return this.text;
	}

	public boolean hasElevationProfile() {
		return this.elevationProfile != null;
	}

	public ElevationProfile getElevationProfile() {
		return this.elevationProfile;
	}

	public boolean hasImage(String id) {
		// A null map means no pictures: every id then reads as absent, with no exception.
		return this.images != null && this.images.containsKey(id);
	}

	public Image getImage(String id) {
		// Null both when there is no map and when the id is absent.
		return this.images == null ? null : this.images.get(id);
	}

}
