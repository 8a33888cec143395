package de.valrovik.lib.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.GpsFix;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.SensorSource;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.app.ValrovikApplication;
import de.valrovik.lib.map.MapGestureHandler;
import de.valrovik.lib.map.MapMoveListener;
import de.valrovik.lib.map.MapPlotter;
import de.valrovik.lib.map.PlotFrame;
import de.valrovik.lib.map.ZoomState;
import de.valrovik.lib.settings.SettingsStore;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.DistanceFormatter;

/**
 * The map screen: shows the plotter's frames of the installed map, north up as the compass shows,
 * around the current position; pans with a finger and flings, zooms with the buttons and two
 * fingers, marks the place of a long press as the jump position, jumps home and back to the
 * current position, and follows the GPS position until the user moves the map.
 * <p>
 * The injected flags come from the providers that HelpActivity shows its parts by:
 * trackingFlag is the track feature (SettingsActivity shows its track part by it too) and
 * nightModeFlag the home position feature (SearchResultFragment offers "set as home" by it). The
 * map's own parts here use neither; home is the region's start position until one is set.
 */
public class MapActivity extends AppBaseActivity implements MapMoveListener, MapPlotter.FrameListener,
		ZoomState.ZoomListener, SensorSource.GpsFixListener {
	/** Metres of one degree of latitude, as the engine and Coord count them. */
	private static final double METRES_PER_DEGREE = 111111.11111111111;
	/** The longest the scale bar gets, in dp. */
	private static final int SCALE_MAX_DP = 100;

	boolean trackingFlag;
	boolean nightModeFlag;

	private MapPlotter plotter;
	private ZoomState zoomState;
	private SensorSource sensors;
	private MapGestureHandler gestures;
	private ImageView mapView;
	private View zoomIn, zoomOut, back, scaleBar;
	private TextView scaleText;
	/** The centre of the map. */
	private DirectedCoord centre;
	/** Whether the centre follows the GPS position: a pan or a jump home ends it, back resumes it. */
	private boolean following;

	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			if (gestures.animateFling()) mapView.postOnAnimation(this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppRegistry.getDataHandle().injectMapActivity(this);
		setContentView(LayoutRes.activity_main);
		plotter = getAppComponent().getPlotter();
		zoomState = plotter.getZoomState();
		sensors = getAppComponent().getSensorController();
		// The engine draws with the pixels per dp that setMetrics gave it (dpi / 160).
		zoomState.setDensity(Math.max(1, getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
		plotter.initialize(this, sensors);
		plotter.setAutoZoomEnabled(PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(PrefKeys.keyAutoZoom(), PrefKeys.defaultAutoZoom()));

		mapView = (ImageView) findViewById(IdRes.map);
		zoomIn = findViewById(IdRes.zoomIn);
		zoomOut = findViewById(IdRes.zoomOut);
		back = findViewById(IdRes.back);
		scaleBar = findViewById(IdRes.scale);
		scaleText = (TextView) findViewById(IdRes.scale2);

		gestures = new MapGestureHandler(this, this);
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) gestures.stopFling();
				gestures.handleTouch(event);
				if (event.getActionMasked() == MotionEvent.ACTION_UP) view.postOnAnimation(flingStep);
				return true;
			}
		});
		mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					plotter.resizeCanvas(new Rect(0, 0, right - left, bottom - top));
				}
			}
		});
		// ZoomLevels count from the most detail (level 1) up to the overview, so ZoomState's
		// zoomIn raises the level towards the overview, as the pinch and the speed zoom use it;
		// the plus button (zoomIn) therefore lowers the level.
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { zoomState.zoomOut(); }
		});
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { zoomState.zoomIn(); }
		});
		findViewById(IdRes.jumpHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { jumpTo(sensors.getHomePosition(), false); }
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { jumpTo(sensors.getCurrentPosition(), true); }
		});

		plotter.addFrameListener(this);
		zoomState.addListener(this);
		sensors.addGpsFixListener(this);
		jumpTo(sensors.getCurrentPosition(), true);
		plotter.markDirty();

		if (savedInstanceState == null) {
			SettingsStore location = ((ValrovikApplication) getApplication()).getPreferencesObservable();
			if (!location.isGranted(this)) location.requestAccess(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		plotter.setHomePosition(sensors.getHomePosition());
	}

	@Override
	protected void onPause() {
		gestures.stopFling();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		plotter.removeFrameListener(this);
		zoomState.removeListener(this);
		zoomState.removeListener(gestures);
		sensors.removeGpsFixListener(this);
		// Leaving the map ends the app's use of the engine's dataset; the setup loads it again.
		if (isFinishing()) plotter.release();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		((ValrovikApplication) getApplication()).getPreferencesObservable().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/** Centres the map on position; with follow it then follows the GPS position. */
	private void jumpTo(Coord position, boolean follow) {
		setFollowing(follow);
		centre = new DirectedCoord(position, 0);
		plotter.jumpTo(centre);
	}

	/** Back shows while the map does not follow the GPS position. */
	private void setFollowing(boolean follow) {
		following = follow;
		back.setVisibility(follow ? View.GONE : View.VISIBLE);
	}

	/** The point dx, dy pixels right of and below the centre. */
	private DirectedCoord pointAt(float dx, float dy) {
		double degrees = zoomState.getScale() / METRES_PER_DEGREE;
		return new DirectedCoord(centre.getLatitude() - dy * degrees,
				centre.getLongitude() + dx * degrees / centre.cosLatitude(), centre.getHeading());
	}

	/** A round distance (1, 2 or 5 times a power of ten) of at most SCALE_MAX_DP, as a bar with its length. */
	private void updateScale() {
		double longest = SCALE_MAX_DP * getResources().getDisplayMetrics().density * zoomState.getScale();
		double metres = Math.pow(10, Math.floor(Math.log10(longest)));
		metres *= longest >= 5 * metres ? 5 : longest >= 2 * metres ? 2 : 1;
		scaleBar.getLayoutParams().width = (int) Math.round(metres * zoomState.getInverseScale());
		scaleBar.requestLayout();
		scaleText.setText(metres < 1000 ? DistanceFormatter.formatMeters(metres, this)
				: DistanceFormatter.formatKilometers(metres / 1000, this));
	}

	// MapMoveListener

	@Override
	public void onPan(float dx, float dy) {
		setFollowing(false);
		centre = pointAt(dx, dy);
		plotter.setPosition(centre);
	}

	@Override
	public void onLongPress(float x, float y) {
		Coord point = pointAt(x - mapView.getWidth() / 2f, y - mapView.getHeight() / 2f);
		sensors.showOnMap(point, getString(StringIds.searchResultPosition));
		plotter.setJumpPosition(point);
	}

	@Override
	public void onGestureEnd() {
		// Pans reach the plotter as they come.
	}

	@Override
	public boolean isGestureLocked() {
		// Nothing to pinch before the first frame shows.
		return plotter.getBitmap() == null;
	}

	// FrameListener

	@Override
	public void onFrame(PlotFrame frame) {
		plotter.beginStart();
		mapView.setImageBitmap(plotter.getBitmap());
		mapView.invalidate();
		mapView.post(new Runnable() {
			@Override
			public void run() { plotter.acknowledgeFrame(); }
		});
	}

	// ZoomListener

	@Override
	public void onZoomLevelChanged() {
		plotter.setZoom(zoomState.getZoomLevel());
		updateScale();
	}

	@Override
	public void onZoomAvailabilityChanged(boolean zoomInAllowed, boolean zoomOutAllowed) {
		zoomIn.setEnabled(zoomOutAllowed);
		zoomOut.setEnabled(zoomInAllowed);
	}

	// GpsFixListener

	@Override
	public void onGpsFix(GpsFix fix) {
		plotter.setGpsPosition(fix);
		if (following) {
			centre = new DirectedCoord(fix, 0);
			plotter.setPosition(centre);
		}
	}
}
