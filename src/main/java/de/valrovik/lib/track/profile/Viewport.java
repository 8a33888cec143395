package de.valrovik.lib.track.profile;

/**
 * The part of the profile that is plotted: distances from left to right (km) and elevations
 * from bottom to top (in the display unit).
 */
public class Viewport {

	private final float left;
	private final float right;
	private final float bottom;
	private final float top;

	/**
	 * The values are not checked, so a viewport with right < left or top < bottom gives negative
	 * sizes.
	 */
	public Viewport(float left, float right, float bottom, float top) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
	}

	public float getLeft() {
		return left;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}

	public float getTop() {
		return top;
	}

	public float getWidth() {
		return right - left;
	}

	/**
	 * Elevations grow upwards, so the height is top minus bottom. It is positive only when top >
	 * bottom.
	 */
	public float getHeight() {
		return top - bottom;
	}
}
