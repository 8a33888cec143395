package de.valrovik.lib.track.profile;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Places the plot of an elevation profile inside its bitmap. Use in this order: measure, setWidth,
 * finish; then getBounds, getPlotRect and getMatrix.
 */
public class ProfileLayout {

	private final float outerLeft;
	private final float outerTop;
	private final float outerRight;
	private float left;
	private float top;
	private float right;
	private float bottom;
	private int width;
	private float plotHeight;
	private Rect bounds;
	private RectF plotRect;

	/**
	 * @param marginLeft
	 *            space between the elevation labels and the plot, and left of the bitmap (pixels)
	 * @param marginTop
	 *            space above the plot and below the distance labels (pixels)
	 * @param marginRight
	 *            space right of the plot (pixels)
	 */
	public ProfileLayout(float marginLeft, float marginTop, float marginRight) {
		this.outerLeft = marginLeft;
		this.outerTop = marginTop;
		this.outerRight = marginRight;
		this.left = marginLeft;
		this.top = marginTop;
		this.right = marginRight;
		this.bottom = marginTop;
	}

	/** The left margin given to the constructor. */
	public float getMarginLeft() {
		return outerLeft;
	}

	public float getMarginTop() {
		return top;
	}

	/**
	 * Lower end of the elevation axis: the elevation (m) in the display unit, rounded down.
	 */
	public float elevationAxisMin(float elevation, Units units) {
		// Rounding down keeps the lowest point inside the axis; a converted 123.4 gives 123.
		return (float) Math.floor(units.toElevation(elevation));
	}

	/**
	 * Upper end of the elevation axis: the elevation (m) in the display unit, rounded up.
	 */
	public float elevationAxisMax(float elevation, Units units) {
		// Rounding up keeps the highest point inside the axis; a converted 456.2 gives 457.
		return (float) Math.ceil(units.toElevation(elevation));
	}

	/**
	 * Makes room for the style's labels (its steps must be set): the elevation labels left of
	 * the plot, the distance labels below it.
	 */
	public void measure(ElevationStyle style, boolean withLabels) {
		if (withLabels) {
			float textHeight = style.getLabelHeight();
			left = style.getElevationLabelWidth() + outerLeft;
			// Half a label line above the plot, because the top elevation label is centred on the
			// top grid line.
			top = outerTop + textHeight / 2.0f;
			// The last distance label is centred on its line, so half its width can reach past the
			// plot.
			right = Math.max(outerRight, style.getDistanceLabelWidth() / 2.0f);
			// A gap, one label line, then the same gap again below the labels.
			bottom = outerTop + textHeight + outerTop;
		} else {
			// Without labels the plot starts at the bitmap's left edge.
			left = 0.0f;
			top = outerTop;
			right = outerRight;
			bottom = outerTop;
		}
	}

	/**
	 * Sets the width of the bitmap plus the left margin, which lies left of the bitmap (the text
	 * column's margin holds it; TrackDescriptions.computeWidth gives it back). The plot is a third
	 * as high as it is wide, but at least four label lines high.
	 */
	public void setWidth(int width, ElevationStyle style) {
		// Example: width 600 and marginLeft 16.5 give a bitmap 583 pixels wide.
		this.width = width - (int) Math.ceil(outerLeft);
		// Max keeps the plot width at 0 when labels and margins take up the whole width.
		float plotWidth = Math.max(0.0f, this.width - left - right);
		// Example: a plot 300 wide is 100 high, unless four label lines need more.
		plotHeight = Math.max(plotWidth / 3.0f, 4.0f * style.getLabelHeight());
	}

	public void finish() {
		// Rounded up so that the bottom labels are not cut off.
		bounds = new Rect(0, 0, width, (int) Math.ceil(top + plotHeight + bottom));
		// The right edge is kept at least at left, so the rect never has a negative width.
		plotRect = new RectF(left, top, Math.max(left, width - right), top + plotHeight);
	}

	/** The whole bitmap. */
	public Rect getBounds() {
		return bounds;
	}

	/** The area the profile is drawn in. */
	public RectF getPlotRect() {
		return plotRect;
	}

	/**
	 * Maps viewport values (distance, elevation) to pixels of the plot area, with elevations
	 * growing upwards. An empty range maps to the left or bottom edge.
	 */
	public Matrix getMatrix(Viewport viewport) {
		// A zero scale maps the whole range onto the edge instead of dividing by zero.
		float sx = viewport.getWidth() > 0.0f ? plotRect.width() / viewport.getWidth() : 0.0f;
		float sy = viewport.getHeight() > 0.0f ? plotRect.height() / viewport.getHeight() : 0.0f;
		Matrix matrix = new Matrix();
		// The negative y scale flips the axis so that elevations grow upwards.
		matrix.setScale(sx, -sy);
		// Viewport left maps to plotRect.left and viewport bottom to plotRect.bottom. Example:
		// distances 0 to 10 over 300 pixels give sx 30, so 5 lands 150 pixels right of
		// plotRect.left.
		matrix.postTranslate(plotRect.left - viewport.getLeft() * sx,
				plotRect.bottom + viewport.getBottom() * sy);
		return matrix;
	}
}
