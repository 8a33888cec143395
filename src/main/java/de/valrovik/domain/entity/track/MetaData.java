package de.valrovik.domain.entity.track;

/**
 * Summary of a track for the browser list: length in km, altitude gain in m and a small preview
 * picture. Each part may be missing.
 */
public class MetaData {

	/** An encoded preview picture. */
	public static class Preview {

		private final byte[] bytes;

		public Preview(byte[] bytes) {
			this.bytes = bytes;
		}

		public byte[] getBytes() {
			return this.bytes;
		}
	}

	/** Builds a MetaData with no length, altitude gain or preview. */
	public static class Builder {

		public MetaData build() {
			// Both flags false and no preview, so every has-check answers false; the values are
			// 0.0.
			return new MetaData(false, 0.0, false, 0.0, null);
		}
	}

	private final boolean hasLength;
	private final double length;
	private final boolean hasAltGain;
	private final double altGain;
	private final Preview preview;

	/**
	 * @param preview
	 *            the preview, or null when there is none
	 */
	public MetaData(boolean hasLength, double length, boolean hasAltGain, double altGain, Preview preview) {
		// length and altGain are stored even when their flag is false; read them only where
		// hasLength or hasAltGain is true.
		this.hasLength = hasLength;
		this.length = length;
		this.hasAltGain = hasAltGain;
		this.altGain = altGain;
		this.preview = preview;
	}

	public boolean hasLength() {
		return this.hasLength;
	}

	/** Length in kilometres. */
	public double getLength() {
		return this.length;
	}

	public boolean hasAltGain() {
		return this.hasAltGain;
	}

	/** Altitude gain in metres. */
	public double getAltGain() {
		return this.altGain;
	}

	public boolean hasPreview() {
		// Null is the only mark of a missing preview.
		return this.preview != null;
	}

	public Preview getPreview() {
		return this.preview;
	}

}
