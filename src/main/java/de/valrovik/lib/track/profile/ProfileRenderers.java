package de.valrovik.lib.track.profile;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import de.valrovik.lib.ColorHelper;

/**
 * Creates the renderer for an elevation profile.
 */
public final class ProfileRenderers {

	/**
	 * Only the static factory is used; there are no instances.
	 */
	private ProfileRenderers() {
	}

	/**
	 * @param matrix
	 *            maps (distance, elevation in the display unit) to pixels, see
	 *            ProfileLayout.getMatrix
	 * @param plotRect
	 *            the area the profile is drawn in
	 */
	public static ProfileRenderer create(Units units, Matrix matrix, RectF plotRect,
			Resources resources) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		int color = resources.getColor(android.R.color.holo_blue_dark, null);
		Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeJoin(Paint.Join.ROUND);
		// 2 dp, for example 4 px at density 2.
		line.setStrokeWidth(2.0f * metrics.density);
		line.setColor(color);
		Paint area = new Paint(Paint.ANTI_ALIAS_FLAG);
		area.setStyle(Paint.Style.FILL);
		// The fill is the line colour at a quarter of its opacity.
		area.setColor(ColorHelper.withAlpha(color, 0.25f));
		Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		text.setColor(color);
		// 10 sp: scaledDensity includes the user's font size setting.
		text.setTextSize(10.0f * metrics.scaledDensity);
		return new ProfileRenderer(units, matrix, plotRect, line, area, text);
	}
}
