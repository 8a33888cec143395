package de.valrovik.lib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arrow that points in a direction: bearing 0 points up, positive degrees turn it clockwise.
 */
public class DirectionView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path arrow = new Path();
	private float bearing;

	public DirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The theme's primary text colour, or black where the theme does not resolve it. recycle
		// gives the TypedArray back.
		TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		paint.setColor(a.getColor(0, Color.BLACK));
		a.recycle();
		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * @param bearing direction in degrees, clockwise from up
	 */
	public void setBearing(double bearing) {
		this.bearing = (float) bearing;
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The arrow fits the inner square around the centre: tip at the top, notched tail below.
		float r = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom()) / 2f;
		arrow.reset();
		arrow.moveTo(0, -r);
		arrow.lineTo(r * 0.6f, r);
		// The notch of the tail lies halfway between the centre and the tail's corners.
		arrow.lineTo(0, r * 0.5f);
		arrow.lineTo(-r * 0.6f, r);
		arrow.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f,
				getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
		// The y axis points down, so positive degrees turn clockwise, as bearings do.
		canvas.rotate(bearing);
		canvas.drawPath(arrow, paint);
		canvas.restore();
	}
}
