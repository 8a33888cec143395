package de.valrovik.lib.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.ArrayRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.GpsFix;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.SensorSource;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.map.MapGestureHandler;
import de.valrovik.lib.map.MapMoveListener;
import de.valrovik.lib.map.MapPlotter;
import de.valrovik.lib.map.PlotFrame;
import de.valrovik.lib.map.ZoomState;
import de.valrovik.lib.search.SearchController;
import de.valrovik.lib.settings.SettingsStore;
import de.valrovik.lib.track.TrackEntryBundles;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.track.TrackMatch;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.DistanceFormatter;
import de.valrovik.lib.ui.PlayerController;
import de.valrovik.lib.ui.ProgressButton;

/**
 * The map screen: the plotted map around the current position, which it follows until the user
 * moves the map. Its menu opens the other screens; their result codes are ActivityResults'.
 */
public class MapActivity extends AppBaseActivity implements MapMoveListener, MapPlotter.FrameListener,
		ZoomState.ZoomListener, SensorSource.GpsFixListener, TrackManager.TrackListener, TrackManager.MatchListener {
	/** Metres of one degree of latitude, as the engine and Coord count them. */
	private static final double METRES_PER_DEGREE = 111111.11111111111;
	/** The longest the scale bar gets, in dp. */
	private static final int SCALE_MAX_DP = 100;
	/**
	 * The one request code for every screen. onActivityResult tells the screens' results apart by
	 * result code alone.
	 */
	private static final int REQUEST = 1;

	/** Set by the injector in onCreate; a true trackingFlag leaves the elevation profile out. */
	boolean trackingFlag;
	boolean nightModeFlag;

	private MapPlotter plotter;
	private ZoomState zoomState;
	private SensorSource sensors;
	private MapGestureHandler gestures;
	private ImageView mapView;
	private View zoomIn, zoomOut, back, scaleBar;
	private TextView scaleText;
	private TrackManager tracks;
	private ProgressButton progress;
	/** The audio player's controller, shown over the map while an audio plays. */
	private PlayerController player;
	/** The track loaded from result 4, which the map shows once it is loaded; -1 for none. */
	private long shownOnLoad = -1;
	/** The centre of the map. */
	private DirectedCoord centre;
	/** Whether the centre follows the GPS position: a pan or a jump home ends it, back resumes it. */
	private boolean following;

	private final Runnable flingStep = new Runnable() {
		@Override
		public void run() {
			// Each animation frame advances the fling until animateFling reports it has ended.
			if (gestures.animateFling()) mapView.postOnAnimation(this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection comes first so the flags hold their values before anything reads them.
		AppRegistry.getAppComponent().injectMapActivity(this);
		setContentView(LayoutRes.activity_main);
		plotter = getAppFacade().getPlotter();
		zoomState = plotter.getZoomState();
		sensors = getAppFacade().getSensorController();
		// The engine draws with the pixels per dp that setMetrics gave it (dpi / 160).
		zoomState.setDensity(Math.max(1, getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
		plotter.initialize(this, sensors);
		plotter.setAutoZoomEnabled(PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(PrefKeys.keyAutoZoom(), PrefKeys.defaultAutoZoom()));

		mapView = findViewById(IdRes.map);
		zoomIn = findViewById(IdRes.zoomIn);
		zoomOut = findViewById(IdRes.zoomOut);
		back = findViewById(IdRes.back);
		scaleBar = findViewById(IdRes.scale);
		scaleText = findViewById(IdRes.scale2);
		tracks = getAppFacade().getTrackManager();
		progress = findViewById(IdRes.progress);
		player = new PlayerController(this, getAppFacade().getDownloadManager());
		player.setAnchorView(mapView);

		gestures = new MapGestureHandler(this, this);
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// A new touch stops a running fling. Lifting posts the fling step after
				// handleTouch, so the fling starts from the gesture's last state.
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) gestures.stopFling();
				gestures.handleTouch(event);
				if (event.getActionMasked() == MotionEvent.ACTION_UP) view.postOnAnimation(flingStep);
				// Consuming every event keeps the rest of the gesture coming to this view.
				return true;
			}
		});
		mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Only a change of size resizes the canvas; a layout that merely moves the view
				// does not.
				if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
					plotter.resizeCanvas(new Rect(0, 0, right - left, bottom - top));
				}
			}
		});
		// Level 1 is the most detail: the plus button lowers the level.
		zoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { zoomState.zoomIn(); }
		});
		zoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { zoomState.zoomOut(); }
		});
		findViewById(IdRes.jumpHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { jumpTo(sensors.getHomePosition(), false); }
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { jumpTo(sensors.getCurrentPosition(), true); }
		});
		// The progress button turns the direction the loaded track is followed in.
		progress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button is shown only from onMatch and is hidden when the track is hidden. A
				// null match leaves it as it is.
				TrackMatch match = tracks.toggleDirection(tracks.getCurrentTrack().getID());
				if (match != null) onMatch(match);
			}
		});

		plotter.addFrameListener(this);
		zoomState.addListener(this);
		sensors.addGpsFixListener(this);
		tracks.addTrackListener(this);
		tracks.addMatchListener(this);
		// The map starts centred on the current position and following it.
		jumpTo(sensors.getCurrentPosition(), true);
		plotter.markDirty();

		// On recreation, for example after rotation, the permission is not asked again.
		if (savedInstanceState == null) {
			SettingsStore location = getAppFacade().getLocationPermission();
			if (!location.isGranted(this)) location.requestAccess(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, so a home set on another screen shows on return.
		plotter.setHomePosition(sensors.getHomePosition());
	}

	@Override
	protected void onPause() {
		// Stops the fling so flingStep stops reposting itself while paused.
		gestures.stopFling();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		plotter.removeFrameListener(this);
		zoomState.removeListener(this);
		zoomState.removeListener(gestures);
		sensors.removeGpsFixListener(this);
		tracks.removeTrackListener(this);
		tracks.removeMatchListener(this);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		getAppFacade().getLocationPermission().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean loaded = tracks.isLoaded();
		menu.findItem(IdRes.trackShow).setVisible(loaded);
		menu.findItem(IdRes.trackUnload).setVisible(loaded);
		// The profile item also needs trackingFlag to be false.
		menu.findItem(IdRes.profile).setVisible(loaded && !trackingFlag);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case IdRes.find: chooseSearch(); return true;
		case IdRes.tracks: open(new Intent(this, TrackBrowseActivity.class)); return true;
		case IdRes.help: open(new Intent(this, HelpActivity.class)); return true;
		case IdRes.info: open(new Intent(this, InfoActivity.class)); return true;
		case IdRes.action_settings: startActivity(new Intent(this, SettingsActivity.class)); return true;
		case IdRes.trackShow: showTrack(); return true;
		// The loaded track's info screen shows its description with the elevation profile.
		case IdRes.profile: open(TrackInfoActivity.createIntent(this, tracks.getCurrentTrack(), false)); return true;
		case IdRes.trackUnload: ask(StringIds.askRemoveTrack, new Runnable() {
				@Override
				public void run() { tracks.unloadTrack(); }
			});
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void open(Intent intent) {
		// Every screen that returns a result must be started here, or onActivityResult never sees
		// it.
		startActivityForResult(intent, REQUEST);
	}

	/** The search screens to choose from; the track course search only where tracks can be searched. */
	private void chooseSearch() {
		SearchController search = getAppFacade().getSearchEngine();
		if (!search.canSearch()) {
			Toast.makeText(this, StringIds.noDatasetToSearch, Toast.LENGTH_SHORT).show();
			return;
		}
		SparseBooleanArray visible = new SparseBooleanArray();
		visible.put(StringIds.findTrackCourse, search.canSearchTracks());
		final SparseIntArray choices = new SparseIntArray();
		CharSequence[] items = LocaleHelper.buildMenuItems(getResources(), ArrayRes.findOptions, visible, choices);
		new AlertDialog.Builder(this).setTitle(StringIds.find_).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Class<?> screen = null;
				// The switch is on the string id that choices holds for the picked row, not on the
				// row position.
				switch (choices.get(which)) {
				case StringIds.findName: screen = FindNameActivity.class; break;
				case StringIds.findCategory: screen = FindCategoryActivity.class; break;
				case StringIds.findPlaces: screen = FindCityActivity.class; break;
				case StringIds.findTrackCourse: screen = FindTrackCourseActivity.class; break;
				}
				open(new Intent(MapActivity.this, screen));
			}
		}).show();
	}

	/** Runs yes once the user answers the question with yes. */
	private void ask(int question, final Runnable yes) {
		new AlertDialog.Builder(this).setMessage(question).setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { yes.run(); }
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1 starts the returned intent; 2 jumps to the jump position without following; 4 loads
		// the returned track; 5 plays the returned audio. A cancelled screen (0) does nothing.
		switch (resultCode) {
		case 1:
			startActivity(data);
			break;
		case 2:
			Coord place = sensors.getJumpPosition();
			plotter.setJumpPosition(place);
			jumpTo(place, false);
			break;
		case 4:
			loadTrack(TrackEntryBundles.readEntry(data.getBundleExtra("de.valrovik.ui.LOAD_TRACK")));
			break;
		case 5:
			getAppFacade().getDownloadManager().play(data.getData());
			break;
		}
	}

	/** Loads the track, asking first when it replaces another one, and shows it once loaded. */
	private void loadTrack(final TrackEntry entry) {
		Runnable load = new Runnable() {
			@Override
			public void run() {
				// shownOnLoad is set before loadTrack, so onTrackLoaded recognises this load even
				// if it reports back at once.
				tracks.unloadTrack();
				shownOnLoad = entry.getID();
				tracks.loadTrack(entry);
			}
		};
		// The track that is already loaded is only shown again, not reloaded.
		if (tracks.isCurrent(entry.getID())) {
			showTrack();
		} else if (tracks.isLoaded()) {
			ask(StringIds.askReplaceTrack, load);
		} else {
			load.run();
		}
	}

	/** Centres the map on the start of the loaded track. */
	private void showTrack() {
		Coord start = new Coord(0, 0);
		// getAnchor writes the start into the given Coord.
		tracks.getAnchor(tracks.getCurrentTrack().getID(), start);
		jumpTo(start, false);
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
		// The scale is metres per pixel. At 10 m/px a pixel is 0.00009 degrees. Moving down lowers
		// the latitude, and longitude degrees widen by 1/cos(latitude): at 60°, 10 px east is
		// 0.0018°.
		double degrees = zoomState.getScale() / METRES_PER_DEGREE;
		return new DirectedCoord(centre.getLatitude() - dy * degrees,
				centre.getLongitude() + dx * degrees / centre.cosLatitude(), centre.getHeading());
	}

	/** A round distance (1, 2 or 5 times a power of ten) of at most SCALE_MAX_DP, as a bar with its length. */
	private void updateScale() {
		// The metres the longest bar spans. For example, density 2 at 3 m/px gives 100 × 2 × 3 =
		// 600 m, which rounds down to 500 m. With an inverse scale of 1/3, that makes a bar of
		// about 167 px.
		double longest = SCALE_MAX_DP * getResources().getDisplayMetrics().density * zoomState.getScale();
		double metres = Math.pow(10, Math.floor(Math.log10(longest)));
		metres *= longest >= 5 * metres ? 5 : longest >= 2 * metres ? 2 : 1;
		scaleBar.getLayoutParams().width = (int) Math.round(metres * zoomState.getInverseScale());
		scaleBar.requestLayout();
		// Under 1000 m the label is in metres, from 1000 m on in kilometres.
		scaleText.setText(metres < 1000 ? DistanceFormatter.formatMeters(metres, this)
				: DistanceFormatter.formatKilometers(metres / 1000, this));
	}

	// MapMoveListener

	@Override
	public void onPan(float dx, float dy) {
		// Any pan ends following; only back resumes it.
		setFollowing(false);
		centre = pointAt(dx, dy);
		plotter.setPosition(centre);
	}

	@Override
	public void onLongPress(float x, float y) {
		// Long-press coordinates count from the view's corner, but pointAt wants offsets from the
		// centre.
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
		// The frame is acknowledged on a later pass of the main loop, after the view has taken the
		// new bitmap.
		mapView.post(new Runnable() {
			@Override
			public void run() { plotter.acknowledgeFrame(); }
		});
	}

	// ZoomListener

	@Override
	public void onZoomLevelChanged() {
		plotter.setZoom(zoomState.getZoomLevel());
		// After setZoom, so the bar uses the scale of the new level.
		updateScale();
	}

	@Override
	public void onZoomAvailabilityChanged(boolean zoomInAllowed, boolean zoomOutAllowed) {
		zoomIn.setEnabled(zoomInAllowed);
		zoomOut.setEnabled(zoomOutAllowed);
	}

	// TrackListener: the loaded track is drawn and matched (a track the user loads is confirmed
	// here, a restored one matches already); its progress shows until it is unloaded.

	@Override
	public void onTrackLoaded(long id) {
		plotter.selectTrack(id);
		tracks.confirmTrack(id);
		tracks.startMatching();
		if (id == shownOnLoad) {
			// Reset so that a later reload of the same track does not jump to it again.
			shownOnLoad = -1;
			showTrack();
		}
		// The track menu items depend on isLoaded and are only set up again in
		// onPrepareOptionsMenu.
		invalidateOptionsMenu();
	}

	@Override
	public void onTrackHidden(long id) {
		plotter.onTrackRemoved(id);
		progress.hide();
		invalidateOptionsMenu();
	}

	@Override
	public void onTrackShown(long id) {
		// onTrackLoaded follows and draws it.
	}

	@Override
	public void onTrackCleared() {
		// A track that failed to load leaves the map as it is.
	}

	// MatchListener: on the track the button shows the direction and the track's length.

	@Override
	public void onMatch(TrackMatch match) {
		if (match.isMatched()) {
			progress.setTrackMatch(match.isBackwards(), match.isMultimatch(), tracks.getLength(match.getTrackId()) * 1000);
		} else {
			progress.setTrackNoMatch(match.isBackwards());
		}
		progress.show();
	}

	// GpsFixListener

	@Override
	public void onGpsFix(GpsFix fix) {
		plotter.setGpsPosition(fix);
		// While following, each fix recentres the map, always with heading 0.
		if (following) {
			centre = new DirectedCoord(fix, 0);
			plotter.setPosition(centre);
		}
	}
}
