package de.valrovik.lib.track.profile;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws the profile itself: a line through the points and the area below it, plus the unit
 * symbols of the two axes inside the plot area.
 */
public class ProfileRenderer {

	private final Units units;
	private final Matrix matrix;
	private final RectF plotRect;
	private final Paint linePaint;
	private final Paint areaPaint;
	private final Paint textPaint;
	private final Path line = new Path();
	private final Path area = new Path();
	/**
	 * False until the first point. While false, draw leaves out both paths and only draws the axis
	 * labels.
	 */
	private boolean inSegment = false;
	private float lastX;

	ProfileRenderer(Units units, Matrix matrix, RectF plotRect,
			Paint linePaint, Paint areaPaint, Paint textPaint) {
		this.units = units;
		this.matrix = matrix;
		this.plotRect = plotRect;
		this.linePaint = linePaint;
		this.areaPaint = areaPaint;
		this.textPaint = textPaint;
	}

	/**
	 * Drops from the last point to the plot's bottom edge, and close() runs along the bottom back
	 * to the segment's first point. The area then never reaches below plotRect.
	 */
	private void closeArea(Path path) {
		path.lineTo(lastX, plotRect.bottom);
		path.close();
	}

	/**
	 * Adds the next point: distance in km, elevation in m. newSegment starts a new line here
	 * instead of joining the previous point (a gap in the profile).
	 */
	public void addPoint(float distance, float elevation, boolean newSegment) {
		float[] point = { distance, units.toElevation(elevation) };
		matrix.mapPoints(point);
		if (!inSegment || newSegment) {
			// This closes the previous segment at its own last x. lastX still holds the previous
			// point here, because it is only updated at the end of this method.
			if (inSegment) {
				closeArea(area);
			}
			line.moveTo(point[0], point[1]);
			// The area of each segment starts on the bottom edge under its first point, so the
			// fill reaches down to the plot's bottom edge.
			area.moveTo(point[0], plotRect.bottom);
			area.lineTo(point[0], point[1]);
			inSegment = true;
		} else {
			line.lineTo(point[0], point[1]);
			area.lineTo(point[0], point[1]);
		}
		lastX = point[0];
	}

	public void draw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(plotRect);
		if (inSegment) {
			// This closes a copy, so the open last segment can still grow with later addPoint
			// calls and draw can run again.
			Path filled = new Path(area);
			closeArea(filled);
			canvas.drawPath(filled, areaPaint);
			canvas.drawPath(line, linePaint);
		}
		float gap = textPaint.getTextSize() / 3.0f;
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(units.getLabel(), plotRect.left + gap,
				plotRect.top + gap - textPaint.ascent(), textPaint);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText("km", plotRect.right - gap, plotRect.bottom - gap - textPaint.descent(), textPaint);
		canvas.restore();
	}
}
