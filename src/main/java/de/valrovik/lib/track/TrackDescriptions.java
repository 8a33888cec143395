/*
 * Loads a track's description off the main thread and hands the resulting text to registered
 * listeners. HTML descriptions become styled text whose embedded images come from the
 * description's content. load cancels any running task and starts a DescriptionLoadTask, which
 * asks the native description source in doInBackground and lets its callback methods fill in the
 * text and availability flag; setDescription publishes them on the main thread.
 * ElevationImageGetter resolves "pic:" sources to stored pictures and "ep:" sources to an
 * elevation chart drawn into a bitmap. The latest description is kept so that listeners added
 * later receive it at once.
 */
package de.valrovik.lib.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import app.resources.DimenRes;
import app.resources.StringIds;

import de.valrovik.domain.entity.track.Content;
import de.valrovik.domain.entity.track.ElevationProfile;
import de.valrovik.domain.entity.track.Image;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.lib.ColorHelper;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.searchinfo.HtmlImageGetter;
import de.valrovik.lib.searchinfo.HtmlTagHandler;
import de.valrovik.lib.track.profile.ElevationStyle;
import de.valrovik.lib.track.profile.ProfileLayout;
import de.valrovik.lib.track.profile.ProfileRenderer;
import de.valrovik.lib.track.profile.ProfileRenderers;
import de.valrovik.lib.track.profile.Units;
import de.valrovik.lib.track.profile.UnitParser;
import de.valrovik.lib.track.profile.Viewport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Loads track descriptions for listeners.
  *  Contains picture and elevation-profile handling. */

public class TrackDescriptions {

	/**
	 * Image getter bound to one description's Content; any source it cannot resolve falls through
	 * to the base HtmlImageGetter.
	 */
	private static class ElevationImageGetter extends HtmlImageGetter {

		private final Content content;
		private final Context context;

		public ElevationImageGetter(Context context, Content content) {
			super(context, null);
			this.content = content;
			this.context = context;
		}

		/**
		 * Fills the whole bitmap bounds in CLEAR mode, leaving every pixel transparent, so only
		 * what is painted afterwards is opaque.
		 */
		private void drawBackground(Canvas canvas, ProfileLayout layout) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawRect(layout.getBounds(), paint);
		}

		/**
		 * Paints only the plot rectangle, on top of the cleared bitmap.
		 */
		private void drawBackgroundColor(Canvas canvas, ProfileLayout layout, int background) {
			Paint paint = new Paint();
			paint.setColor(background);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(layout.getPlotRect(), paint);
		}

		/**
		 * Builds the data-to-pixel matrix for the viewport and lets the style draw its background
		 * layer first. It then feeds every profile sample to a renderer, with false as the third
		 * argument, and draws the result over that layer.
		 */
		private void drawProfile(Canvas canvas, ProfileLayout layout,
				ElevationProfile profile, Viewport viewport,
				Units units, ElevationStyle style) {
			Matrix matrix = layout.getMatrix(viewport);
			style.drawBackground(canvas, matrix);
			ProfileRenderer renderer = ProfileRenderers.create(units, matrix,
					layout.getPlotRect(), context.getResources());
			for (int i = 0; i < profile.size(); ++i) {
				renderer.addPoint(profile.getDistance(i), profile.getElevation(i), false);
			}
			renderer.draw(canvas);
		}

		/**
		 * Draws the chart for the content's elevation profile as a bitmap drawable, with the unit
		 * preference string from the "ep:" source picking the units. The layout gets 4, 3 and 4
		 * times the screen density, so a density of 2.0 gives 8, 6 and 8 pixels. The viewport
		 * spans distance 0 to the total distance, and elevation between the axis limits the layout
		 * derives from the profile's minimum and maximum.
		 */
		private Drawable buildProfileDrawable(String unitPreference) {
			Units units = UnitParser.parse(unitPreference);
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float scale = metrics.density;
			float fontScale = metrics.scaledDensity;
			ProfileLayout layout = new ProfileLayout(
					4 * scale, 3 * scale, 4 * scale);
			int background = ColorHelper.getThemeColor(context,
					android.R.attr.colorBackground, Color.WHITE);
			int foreground = ColorHelper.getThemeColor(context,
					android.R.attr.colorForeground, Color.BLACK);
			// Chart colors follow the theme: two are derived from the background color, with
			// withAlpha factors 0.75 and 0.96, and one from the foreground color with 0.75.
			int accent = ColorHelper.withAlpha(background, 0.75f);
			int primary = ColorHelper.withAlpha(foreground, 0.75f);
			int subtle = ColorHelper.withAlpha(background, 0.96f);
			ElevationProfile profile = content.getElevationProfile();
			ElevationStyle style = new ElevationStyle(
					accent, 1.0f * scale, primary, 12.0f * fontScale,
					LocaleHelper.getLocale(resources),
					layout.getMarginLeft(), layout.getMarginTop());
			Viewport viewport = new Viewport(0.0f, profile.getTotalDistance(),
					layout.elevationAxisMin(profile.getMinElevation(), units),
					layout.elevationAxisMax(profile.getMaxElevation(), units));
			style.setSteps(viewport,
					horizontalStep(viewport),
					verticalStep(viewport));
			// Measurement must run before the width is set, because computeWidth uses the measured
			// left margin; finish must run before getBounds gives the bitmap size.
			layout.measure(style, true);
			int width = computeWidth(layout);
			layout.setWidth(width, style);
			layout.finish();
			Rect rect = layout.getBounds();
			// ARGB_8888 keeps the alpha channel that drawBackground clears; Bitmap.createBitmap
			// throws if the bounds width or height is not positive.
			Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The order matters: clear first, then fill the plot area, then draw the profile over
			// it.
			drawBackground(canvas, layout);
			drawBackgroundColor(canvas, layout, subtle);
			drawProfile(canvas, layout, profile, viewport, units, style);
			/* Create drawable out of bitmap. */
			BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
			// The drawable is given bounds equal to its intrinsic size, so the text layout
			// reserves that much space for the image.
			drawable.setBounds(0, 0,
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			return drawable;
		}

		/**
		 * Takes the screen width minus two horizontal activity margins, gives back the layout's
		 * left margin, and caps the result at text_width_max. Example: a 1080 px screen, 48 px
		 * margin and 40 px left margin give 1080 - (96 - 40) = 1024, and a 600 px cap returns 600.
		 */
		private int computeWidth(ProfileLayout layout) {
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			int maximumWidth = resources.getDimensionPixelSize(
					DimenRes.text_width_max);
			int margin = resources.getDimensionPixelSize(
					DimenRes.activity_horizontal_margin);
			return Math.min(metrics.widthPixels
					- ((int)(2 * margin - layout.getMarginLeft())), maximumWidth);
		}

		/**
		 * Returns null when the id is unknown or the image has no data, which makes getDrawable
		 * use the base getter.
		 */
		private Drawable buildPictureDrawable(String contentId) {
			if (content.hasImage(contentId)) {
				Image image = content.getImage(contentId);
				if (image != null && image.getData() != null) {
					return decodeDrawable(image.getData());
				}
			}
			return null;
		}

		/**
		 * For each multiplier, rounds rawStep divided by it with roundToNearest against DENOMS. It
		 * keeps the candidate whose product with its multiplier is largest without exceeding
		 * maximum, since a smaller error means a larger product. The candidate itself is returned,
		 * not the product, and maximum is returned if no product fits. Example: rawStep 100,
		 * maximum 95, candidates 30 for multiplier 3 and 50 for 2: 30 × 3 = 90 fits with error 10,
		 * while 50 × 2 = 100 exceeds 95, so 30 is returned.
		 */
		private float niceStep(float rawStep, float maximum, int... plotMultipliers) {
			int[] DENOMS = { 10, 15, 20, 25, 30, 40, 50, 75, 100 };
			float optimum = maximum;
			float leastError = Float.MAX_VALUE;
			for (int i = 0; i < plotMultipliers.length; ++i) {
				int denom = LocaleHelper.roundToNearest(
						rawStep / plotMultipliers[i], DENOMS);
				float candidate = denom;
				float error = rawStep - candidate * plotMultipliers[i];
				if (error < leastError && rawStep - error <= maximum) {
					optimum = candidate;
					leastError = error;
				}
			}
			return optimum;
		}

		/**
		 * The chosen step times 3 or 2 must stay within 95% of the viewport width.
		 */
		private float horizontalStep(Viewport viewport) {
			return niceStep(viewport.getWidth(),
					viewport.getWidth() * 0.95f, 3, 2);
		}

		/**
		 * Aims for four steps across the full viewport height.
		 */
		private float verticalStep(Viewport viewport) {
			return niceStep(viewport.getHeight(), viewport.getHeight(), 4);
		}

		@Override
		public Drawable getDrawable(String source) {
			Drawable result = null;
			if (source.startsWith("pic:")) {
				result = buildPictureDrawable(source.substring(4));
			} else if (source.startsWith("ep:")) {
				result = buildProfileDrawable(source.substring(3));
			}
			if (result == null) {
				result = super.getDrawable(source);
			}
			return result;
		}

	}

	/**
	 * available is false only for the error placeholders; a content without text still reports
	 * true together with the placeholder text.
	 */
	public interface DescriptionListener {

		void onDescriptionChanged(CharSequence description, boolean available);
		void onDescriptionCleared();

	}

	/**
	 * Inner class, so it can use the outer descriptionSource and context and call setDescription.
	 * The description source calls its callback methods, which record the outcome in result and
	 * hasInfo.
	 */
	@SuppressLint("StaticFieldLeak")
	private class DescriptionLoadTask
			extends AsyncTask<Void, Void, CharSequence>
			implements GetTrackDescription.Callback {

		private final Resources resources;
		private final TrackEntry entry;
		private CharSequence result;
		private boolean hasInfo;

		public DescriptionLoadTask(Context context, TrackEntry entry) {
			this.resources = context.getResources();
			this.entry = entry;
			this.result = null;
			this.hasInfo = false;
		}

		@Override
		protected CharSequence doInBackground(Void... values) {
			Locale locale = LocaleHelper.getLocale(resources);
			descriptionSource.trackDescription(entry, locale.toString(), this);
			return result;
		}

		@Override
		protected void onPostExecute(CharSequence description) {
			setDescription(description, hasInfo);
		}

		@Override
		protected void onCancelled() {
			notifyCleared();
		}

		@Override
		public void onErrorLocaleNotSupported(TrackEntry track, String locale) {
			result = resources.getText(StringIds.noFurtherInfo);
			hasInfo = false;
		}

		@Override
		public void onErrorWrongKind(TrackEntry track) {
			result = resources.getText(StringIds.noFurtherInfo);
			hasInfo = false;
		}

		@Override
		public void onTrackDescription(TrackEntry track, Content desc) {
			if (!desc.hasText()) {
				result = resources.getText(StringIds.noFurtherInfo);
			} else if (desc.isPlainText()) {
				result = desc.getText();
			} else {
				String html = desc.getText();
				ElevationImageGetter imageGetter = new ElevationImageGetter(context, desc);
				HtmlTagHandler handler = new HtmlTagHandler(null);
				result = LocaleHelper.fromHtml(html, imageGetter, handler);
			}
			hasInfo = true;
		}

	}

	private final Context context;
	private final List<DescriptionListener> listeners;
	private final GetTrackDescription descriptionSource;
	/**
	 * Last published description; it is null before the first result and while a load is pending,
	 * and addListener replays nothing then.
	 */
	private CharSequence description;
	private boolean hasInfo;
	/**
	 * The running task, if any; setDescription clears it when the result is published.
	 */
	private DescriptionLoadTask loadTask;

	public TrackDescriptions(Context context) {
		this.context = context;
		this.listeners = new ArrayList<>();
		this.descriptionSource = JNIGlue.getInstance();
		this.description = null;
		this.hasInfo = false;
		this.loadTask = null;
	}

	private void notifyCleared() {
		for (DescriptionListener listener : listeners) {
			listener.onDescriptionCleared();
		}
	}

	private void setDescription(CharSequence description, boolean hasInfo) {
		loadTask = null;
		this.description = description;
		this.hasInfo = hasInfo;
		for (DescriptionListener listener : listeners) {
			listener.onDescriptionChanged(description, hasInfo);
		}
	}

	/**
	 * The listener is added under the object lock and then receives the current description at
	 * once, so it need not wait for the next load.
	 */
	public void addListener(DescriptionListener listener) {
		if (listener != null) {
			synchronized (this) {
				listeners.add(listener);
			}
			CharSequence current = description;
			if (current != null) {
				/* Send result. */
				listener.onDescriptionChanged(current, hasInfo);
			}
		}
	}

	public void removeListener(DescriptionListener listener) {
		synchronized (this) {
			listeners.remove(listener);
		}
	}

	/**
	 * A running task is cancelled first, so its onCancelled clears listeners and its result is
	 * never published. Resetting description means new listeners get nothing until the new task
	 * finishes.
	 */
	public void load(TrackEntry entry) {
		synchronized (this) {
			if (loadTask != null) {
				loadTask.cancel(true);
				loadTask = null;
			}
		}
		this.description = null;
		loadTask = new DescriptionLoadTask(context, entry);
		loadTask.execute();
	}

}
