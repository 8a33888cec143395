/*
 * Supplies drawables to Html.fromHtml for inline images. A source containing "base64," is decoded
 * into a bitmap, the name "poiType" yields the icon given at construction, and any other source
 * gets null. Decoded images are enlarged by a factor chosen once from screen density and width.
 * That factor is then lowered per image so the image stays within maxWidth.
 */
package de.valrovik.lib.searchinfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;

import app.resources.DimenRes;

/**
 * Process images in POI info views.
 */
@SuppressWarnings({"WeakerAccess"})
public class HtmlImageGetter implements Html.ImageGetter {

	private final Resources resources;
	private final int maxWidth;
	private final int sampleSize;
	private final Drawable poiIcon;

	public HtmlImageGetter(Context context, Bitmap poiIcon) {
		Resources res = context.getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		int w = res.getDimensionPixelSize(DimenRes.text_width_max);
		int width = Math.min(metrics.widthPixels, w);
		int height = Math.min(metrics.heightPixels, w);
		int image1XSize = 160;

		float scale = metrics.density;
		// Example: density 2.625, a 1080x1920 screen and a 600 px dimension give width 600 and
		// densityFactor 2. fitCount is 600/160 = 3, so sampleSize = min(3, 3) = 3.
		int densityFactor = scale < 1 ? 1 : (int) Math.floor(scale);
		int fitCount = Math.max(1, Math.min(width, height) / image1XSize);

		this.resources = res;
		this.maxWidth = width;
		this.sampleSize = Math.min(densityFactor + 1, fitCount);
		this.poiIcon = createDrawable(poiIcon, 1);
	}

	private final static PlaceholderDrawable placeholder = new PlaceholderDrawable();

	private static class PlaceholderDrawable extends ColorDrawable {
		public PlaceholderDrawable() {
			super(Color.TRANSPARENT);
			setBounds(0, 0, 1, 1);
		}

	}

	// Widths under 160 count as 160 when the limit is checked. With sampleSize 3 and maxWidth 600,
	// a 250 px image gives 750 > 600, so the factor drops to 600/250 = 2 and the bounds become 500
	// wide. A 200 px image keeps factor 3.
	private final Drawable createDrawable(Bitmap bitmap, int sampleSize) {
		// Null covers both a missing icon and data that BitmapFactory could not decode. The shared
		// 1x1 transparent drawable stands in for the image.
		if (bitmap == null)
			return placeholder;

		BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
		// Filtering is off, so enlarged pixels stay sharp instead of being smoothed.
		drawable.setFilterBitmap(false);
		int w = drawable.getIntrinsicWidth();
		int w1 = Math.max(w, 160);
		int sampleSize1 = w1 * sampleSize > maxWidth
				? Math.max(1, maxWidth / w1)
				: sampleSize;
		drawable.setBounds(0, 0, w * sampleSize1, sampleSize1 * drawable.getIntrinsicHeight());

		return drawable;
	}

	protected Drawable decodeDrawable(byte[] data) {
		return createDrawable(BitmapFactory.decodeByteArray(data, 0, data.length), sampleSize);
	}

	@Override
	public Drawable getDrawable(String src) {
		final int p = src.indexOf("base64,");
		// The payload starts right after the 7-character "base64," marker. Invalid Base64 makes
		// Base64.decode throw IllegalArgumentException.
		if (p >= 0)
			return decodeDrawable(Base64.decode(src.substring(p + 7), Base64.DEFAULT));
		if (src.equals("poiType"))
			return poiIcon;
		return null;
	}
}
