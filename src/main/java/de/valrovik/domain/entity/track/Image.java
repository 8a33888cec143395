package de.valrovik.domain.entity.track;

/**
 * An encoded picture (PNG, JPEG, ...) embedded in a track description.
 */
public class Image {

	private final byte[] data;

	public Image(byte[] data) {
		// Keeps the given array as is; getData hands out that same array.
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

}
