package de.valrovik.lib.track.profile;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Draws the grid of an elevation profile and labels its lines: elevations left of the plot,
 * distances below it, as numbers in the given locale.
 */
public class ElevationStyle {

	private final Paint gridPaint;
	private final Paint textPaint;
	private final NumberFormat format;
	private final float marginLeft;
	private final float marginTop;
	private Viewport viewport;
	private float horizontalStep;
	private float verticalStep;

	/**
	 * @param gridColor
	 *            colour of the grid lines
	 * @param strokeWidth
	 *            width of the grid lines in pixels
	 * @param textColor
	 *            colour of the labels
	 * @param textSize
	 *            size of the labels in pixels
	 * @param marginLeft
	 *            gap between the elevation labels and the plot
	 * @param marginTop
	 *            gap between the plot and the distance labels
	 */
	public ElevationStyle(int gridColor, float strokeWidth, int textColor, float textSize,
			Locale locale, float marginLeft, float marginTop) {
		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(gridColor);
		gridPaint.setStrokeWidth(strokeWidth);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		format = NumberFormat.getNumberInstance(locale);
		// Labels show at most two decimals, so 1234.5678 becomes "1,234.57" in an English locale.
		format.setMaximumFractionDigits(2);
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
	}

	/**
	 * Sets the plotted range and the distances between grid lines: hStep along the distance
	 * axis, vStep along the elevation axis. A step that is not positive draws no lines.
	 */
	public void setSteps(Viewport viewport, float hStep, float vStep) {
		this.viewport = viewport;
		this.horizontalStep = hStep;
		this.verticalStep = vStep;
	}

	/** Values of the grid lines from min to max: the multiples of step in between. */
	private static float[] gridValues(float min, float max, float step) {
		// Written as !(step > 0) so that a NaN step is rejected too, along with zero and negative
		// steps.
		if (!(step > 0.0f) || max < min) {
			return new float[0];
		}
		// Example: min -30, max 120 and step 50 give first 0 and last 2, so there are lines at 0,
		// 50 and 100.
		int first = (int) Math.ceil(min / step);
		int last = (int) Math.floor(max / step);
		// Max keeps the length at 0 when no multiple lies in range, e.g. min 10, max 20 and step
		// 50 give first 1 and last 0.
		float[] values = new float[Math.max(0, last - first + 1)];
		for (int i = 0; i < values.length; ++i) {
			values[i] = (first + i) * step;
		}
		return values;
	}

	private float widestLabel(float[] values) {
		float width = 0.0f;
		for (float value : values) {
			// Measured with the same format the labels are drawn in, so the widths match.
			width = Math.max(width, textPaint.measureText(format.format(value)));
		}
		return width;
	}

	/** Width of the widest elevation label. */
	float getElevationLabelWidth() {
		// setSteps must run first; viewport is null until then.
		return widestLabel(gridValues(viewport.getBottom(), viewport.getTop(), verticalStep));
	}

	/** Width of the widest distance label. */
	float getDistanceLabelWidth() {
		return widestLabel(gridValues(viewport.getLeft(), viewport.getRight(), horizontalStep));
	}

	/** Height of a line of label text. */
	float getLabelHeight() {
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		// ascent is negative, so this is the full height of a line.
		return metrics.descent - metrics.ascent;
	}

	/**
	 * Draws the grid lines and their labels; matrix maps viewport values to canvas pixels.
	 */
	public void drawBackground(Canvas canvas, Matrix matrix) {
		// The plot's bottom-left corner in pixels; both label rows are anchored to it.
		float[] corners = { viewport.getLeft(), viewport.getBottom() };
		matrix.mapPoints(corners);
		float plotLeft = corners[0];
		float plotBottom = corners[1];
		// Read once here; both loops position their text with it.
		Paint.FontMetrics metrics = textPaint.getFontMetrics();

		// Distance labels are centred under their grid line.
		textPaint.setTextAlign(Paint.Align.CENTER);
		for (float x : gridValues(viewport.getLeft(), viewport.getRight(), horizontalStep)) {
			float[] line = { x, viewport.getBottom(), x, viewport.getTop() };
			matrix.mapPoints(line);
			canvas.drawLine(line[0], line[1], line[2], line[3], gridPaint);
			// Subtracting the negative ascent puts the top of the text marginTop below the plot.
			canvas.drawText(format.format(x), line[0], plotBottom + marginTop - metrics.ascent, textPaint);
		}

		// Elevation labels end marginLeft to the left of the plot.
		textPaint.setTextAlign(Paint.Align.RIGHT);
		for (float y : gridValues(viewport.getBottom(), viewport.getTop(), verticalStep)) {
			float[] line = { viewport.getLeft(), y, viewport.getRight(), y };
			matrix.mapPoints(line);
			canvas.drawLine(line[0], line[1], line[2], line[3], gridPaint);
			// Shifting the baseline by half of ascent + descent centres the text vertically on the
			// grid line.
			canvas.drawText(format.format(y), plotLeft - marginLeft,
					line[1] - (metrics.ascent + metrics.descent) / 2.0f, textPaint);
		}
	}
}
