/*
 * Owns the single current track: it loads the track through the native layer, moves it through the
 * idle, loaded, matchable and matching phases, and publishes track, match and elevation-profile
 * events to listener lists. Each location update goes to the native GPS receiver and wakes the
 * TrackMatchThread worker. The worker's results and completion signals reach this object through
 * MainHandler on the main thread, where matches are merged into currentMatch, persisted in
 * TrackPersistence and broadcast. The persisted entry lets loadLastTrack restore a track and
 * resume matching it. Each listener list is guarded by its own monitor and copied before every
 * broadcast.
 */
package de.valrovik.lib.track;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.track.Content;
import de.valrovik.domain.entity.track.ElevationProfile;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.GetTrackDescription;
import de.valrovik.domain.interactor.track.LoadTrack;
import de.valrovik.domain.interactor.track.UnloadTrack;
import de.valrovik.lib.GpsFix;
import de.valrovik.lib.GpsReceiver;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.app.AppFacade;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.location.ReminderScheduler;
import de.valrovik.lib.audio.DownloadStatus;

import java.util.ArrayList;
import java.util.List;

public class TrackManager implements TrackMatchThread.Callback, ReminderScheduler.LocationListener {

	/**
	 * Bound to the main looper, so worker callbacks are handled on the main thread. Code 1 carries
	 * a TrackMatch array for onTrackMatches; codes 2 and 3 come from onFinished with ready false
	 * and true.
	 */
	private static class MainHandler extends Handler {

		TrackManager owner;

		MainHandler(TrackManager owner) {
			super(Looper.getMainLooper());
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				owner.onTrackMatches((TrackMatch[])msg.obj);
				break;
			case 2:
				owner.refresh(false);
				break;
			case 3:
				owner.refresh(true);
				break;
			}
		}
	}

	public interface ElevationListener {

		void onProfile(ElevationProfile profile);

	}

	public interface MatchListener {

		void onMatch(TrackMatch match);

	}

	public interface ProfileListener {

		void onProfileLoaded();
	}

	public interface TrackListener {

		void onTrackCleared();

		void onTrackLoaded(long id);

		void onTrackHidden(long id);

		void onTrackShown(long id);
	}

	/**
	 * Phases are ordered, and isMatchReady relies on MATCHABLE and MATCHING being the values at or
	 * above 2. A load for viewing enters LOADED, confirmTrack moves LOADED to MATCHABLE,
	 * startMatching moves MATCHABLE to MATCHING, and unloadTrack returns to IDLE.
	 */
	private static final int PHASE_IDLE = 0;
	private static final int PHASE_LOADED = 1;
	private static final int PHASE_MATCHABLE = 2;
	private static final int PHASE_MATCHING = 3;

	private final TrackBrowser browser;
	private final GpsFix locationFix;
	private final TrackMatchThread worker;
	private final Handler handler;
	private final TrackNative trackBridge;
	private final GpsReceiver gpsReceiver;
	private final TrackPersistence trackStore;
	private final List<TrackListener> trackListeners;
	private final List<MatchListener> matchListeners;
	private final List<ProfileListener> profileListeners;
	private final List<ElevationListener> elevationListeners;
	private final boolean live = false;
	private final DownloadStatus feedbackSound;

	private ElevationProfile elevationProfile;

	/**
	 * Match state of the current track. startMatching creates it, worker results and direction
	 * toggles update it, and the unload callback sets it to null.
	 */
	private TrackMatch currentMatch;

	/**
	 * Set by loadLastTrack, so the next successful load starts matching right away and a failed
	 * load drops the persisted entry.
	 */
	private boolean loading = false;

	/**
	 * True once matching has started for the current track. It decides whether new track listeners
	 * also get onTrackShown and whether a direction toggle requeues the match.
	 */
	private boolean matchStarted = false;

	private boolean matchable = false;

	/**
	 * Set by unloadForReload, so the unload callback keeps the persisted entry.
	 */
	private boolean skipClear = false;

	/**
	 * Incremented on every successful load and every completed unload, so callers comparing
	 * getGeneration values can tell the track changed.
	 */
	private long generation = 0;
	private int phase = PHASE_IDLE;
	private TrackEntry currentTrack = null;

	/**
	 * Registers with the reminder scheduler for location updates and starts the worker thread. It
	 * then seeds the native side with the sensor controller's last fix, which also signals the
	 * worker.
	 */
	public TrackManager() {
		browser = new TrackBrowser();
		locationFix = new GpsFix();
		worker = new TrackMatchThread(this);
		handler = new MainHandler(this);
		trackBridge = JNIGlue.getInstance();
		gpsReceiver = JNIGlue.getInstance();
		trackStore = new TrackPersistence();
		trackListeners = new ArrayList<>();
		profileListeners = new ArrayList<>();
		matchListeners = new ArrayList<>();
		elevationListeners = new ArrayList<>();
		AppFacade facade = AppRegistry.getAppFacade();
		facade.getReminderScheduler().addListener(this);
		feedbackSound = facade.getDownloadStatus();
		worker.start();
		applyPosition(facade.getSensorController().getLastFix());
	}

	/**
	 * Handles codes 2 and 3 on the main thread by signalling the worker that it is done.
	 */
	private void refresh(boolean restartWorker) {
		worker.signalDone();
	}

	/**
	 * The worker reports matches for every track. Only the entry with the current track's id is
	 * merged. When it goes from matched to unmatched, the feedback sound is stopped before listeners
	 * are told.
	 */
	private void onTrackMatches(TrackMatch[] matches) {
		// Results that arrive when no match exists, such as after an unload, are dropped.
		if (currentMatch == null) {
			return;
		}
		for (TrackMatch match : matches) {
			if (match.getTrackId() != currentMatch.getTrackId()) {
				continue;
			}
			if (currentMatch.isMatched() && !match.isMatched()) {
				feedbackSound.stopFeedback();
			}
			// The merged match is persisted before listeners see it.
			currentMatch.updateFrom(match);
			trackStore.updateMatch(currentMatch);
			notifyMatch(currentMatch);
		}
	}

	private void notifyElevationProfile(ElevationProfile profile) {
		for (ElevationListener listener : copyOf(elevationListeners)) {
			listener.onProfile(profile);
		}
	}

	private void notifyMatch(TrackMatch match) {
		for (MatchListener listener : copyOf(matchListeners)) {
			listener.onMatch(match);
		}
	}

	private void notifyTrackLoaded(TrackEntry track, boolean loaded) {
		for (TrackListener listener : copyOf(trackListeners)) {
			if (loaded) {
				listener.onTrackLoaded(track.getID());
			} else {
				listener.onTrackCleared();
			}
		}
	}

	private void notifyTrackShown(TrackEntry track) {
		for (TrackListener listener : copyOf(trackListeners)) {
			listener.onTrackShown(track.getID());
		}
	}

	private void notifyTrackHidden(TrackEntry track) {
		for (TrackListener listener : copyOf(trackListeners)) {
			listener.onTrackHidden(track.getID());
		}
	}

	/**
	 * Speed is truncated to int and accuracy to long, so 3.9 m/s becomes 3. The worker is
	 * signalled after each position so that matching runs on the new fix.
	 */
	private void applyPosition(GpsFix fix) {
		gpsReceiver.setGPSPosition(
				fix, fix.getLatitude(), fix.getLongitude(),
				fix.getAltitude(), fix.getBearing(), (int) fix.getSpeed(), (long) fix.getAccuracy());
		worker.signalWork();
	}

	private void setElevationProfile(ElevationProfile profile) {
		if (phase == PHASE_IDLE) {
			/* Ensure that async profile loading can not result in stale data
			 * notification. */
			profile = null;
		}
		elevationProfile = profile;
		notifyElevationProfile(profile);
	}

	/**
	 * Copies under the list's own monitor, the same one add and remove use. Listeners may
	 * therefore register or unregister during a broadcast without disturbing the loop.
	 */
	private <T> List<T> copyOf(List<T> listeners) {
		synchronized (listeners) {
			return new ArrayList<>(listeners);
		}
	}

	/**
	 * Replays the current profile immediately, even when it is null.
	 */
	public void addElevationListener(ElevationListener listener) {
		if (listener != null) {
			synchronized (elevationListeners) {
				elevationListeners.add(listener);
			}
			listener.onProfile(elevationProfile);
		}
	}

	/**
	 * Replays the current match only when one exists.
	 */
	public void addMatchListener(MatchListener listener) {
		if (listener != null) {
			synchronized (matchListeners) {
				matchListeners.add(listener);
			}
			TrackMatch match = currentMatch;
			if (match != null) {
				listener.onMatch(match);
			}
		}
	}

	public void addProfileListener(ProfileListener listener) {
		if (listener != null) {
			synchronized (profileListeners) {
				profileListeners.add(listener);
			}
			if (isLive()) {
				listener.onProfileLoaded();
			}
		}
	}

	/**
	 * A listener added while a track is loaded gets onTrackShown first, if matching started, and
	 * then onTrackLoaded, the same order as a fresh load.
	 */
	public void addTrackListener(TrackListener listener) {
		if (listener != null) {
			synchronized (trackListeners) {
				trackListeners.add(listener);
			}
			if (isLoaded()) {
				if (matchStarted) {
					listener.onTrackShown(currentTrack.getID());
				}
				listener.onTrackLoaded(currentTrack.getID());
			}
		}
	}

	/**
	 * Moves LOADED to MATCHABLE only for the current track; any other id or phase is ignored.
	 */
	public void confirmTrack(long trackId) {
		if (isCurrent(trackId) && phase == PHASE_LOADED) {
			phase = PHASE_MATCHABLE;
		}
	}

	/**
	 * Acts only for the current track while matching; the toggled match is persisted and requeued
	 * for the worker. currentMatch is returned in every case and is null when no match exists.
	 */
	public TrackMatch toggleDirection(long trackId) {
		if (isCurrent(trackId) && phase == PHASE_MATCHING) {
			trackBridge.toggleTrackDirection(trackId, currentMatch);
			trackStore.updateMatch(currentMatch);
			if (matchStarted) {
				/* Recompute match. */
				worker.setPendingMatches(currentMatch);
				worker.signalWork();
			}
		}
		return currentMatch;
	}

	@Override
	public void onFinished(boolean ready) {
		handler.obtainMessage(ready ? 3 : 2).sendToTarget();
	}

	@Override
	public void onLocationChanged(Location location) {
		locationFix.update(location);
		applyPosition(locationFix);
	}

	@Override
	public void onMatches(TrackMatch[] matches) {
		handler.obtainMessage(1, matches).sendToTarget();
	}

	/**
	 * Restores the persisted track only when nothing is loaded.
	 */
	public void loadLastTrack() {
		if (!isLoaded() && trackStore.hasEntry()) {
			loading = true; // Load and match track.
			loadTrack(trackStore.getEntry());
		}
	}

	/**
	 * Loading completes in the native callbacks; the return value is always false and does not
	 * report the outcome.
	 */
	public boolean loadTrack(final TrackEntry track) {
		track.getName();
		JNIGlue.getInstance().loadTrack(track, new LoadTrack.Callback() {

			// Every failure tells track listeners onTrackCleared; for a restore, the persisted
			// entry is also dropped so it is not tried again.
			private void notifyFailure(TrackEntry track) {
				notifyTrackLoaded(track, false);
				if (loading) {
					loading = false;
					trackStore.setEntry(null);
				}
			}

			@Override
			public void onErrorLoadFailure(TrackEntry track) {
				notifyFailure(track);
			}

			@Override
			public void onErrorNotFound(TrackEntry track) {
				notifyFailure(track);
			}

			@Override
			public void onErrorWrongKind(TrackEntry track) {
				notifyFailure(track);
			}

			@Override
			public void onTrackLoaded(TrackEntry track) {
				// A restored track goes through MATCHABLE straight into startMatching and ends in
				// MATCHING. A track loaded for viewing stays in LOADED until confirmTrack and
				// startMatching are called.
				++generation;
				currentTrack = track;
				if (loading) {
					/* Load to make matchable. */
					phase = PHASE_MATCHABLE;
					matchStarted = true;
					matchable = true;
					loading = false;
					startMatching();
				} else {
					/* Load for view. */
					phase = PHASE_LOADED;
					matchStarted = false;
				}
				// Both paths persist the entry so that loadLastTrack can restore it.
				trackStore.setEntry(track);
				if (matchStarted) {
					notifyTrackShown(track);
				}
				notifyTrackLoaded(track, true);
				/* Determine description. */
				String locale = LocaleHelper.getLocale(
						AppRegistry.getAppFacade().getContext().getResources()).toString();
				JNIGlue.getInstance().trackDescription(track, locale, new GetTrackDescription.Callback() {

					@Override
					public void onErrorLocaleNotSupported(TrackEntry track, String locale) {
						setElevationProfile(null);
					}

					@Override
					public void onErrorWrongKind(TrackEntry track) {
						setElevationProfile(null);
					}

					@Override
					public void onTrackDescription(TrackEntry track, Content desc) {
						setElevationProfile(desc.hasElevationProfile() ? desc.getElevationProfile() : null);
					}
				});
			}
		});
		return false;
	}

	public void removeElevationListener(ElevationListener listener) {
		synchronized (elevationListeners) {
			elevationListeners.remove(listener);
		}
	}

	public void removeMatchListener(MatchListener listener) {
		synchronized (matchListeners) {
			matchListeners.remove(listener);
		}
	}

	public void removeTrackListener(TrackListener listener) {
		synchronized (trackListeners) {
			trackListeners.remove(listener);
		}
	}

	public void resetMatching() {
		matchStarted = false;
	}

	public TrackBrowser getBrowser() {
		return browser;
	}

	/** Returns true if a track entry is set. */

	public boolean hasTrack() {
		return currentTrack != null;
	}

	public boolean isLive() {
		return live;
	}

	public boolean isLoaded() {
		return phase != PHASE_IDLE;
	}

	public boolean isCurrent(long id) {
		return isLoaded() && id == currentTrack.getID();
	}

	public boolean isMatchReady(long id) {
		return isCurrent(id) && phase >= PHASE_MATCHABLE;
	}

	public boolean isMatchable() {
		return matchable;
	}

	/**
	 * Keeps the persisted entry across this unload, so loadLastTrack can bring the track back.
	 */
	public void unloadForReload() {
		if (isLoaded()) {
			skipClear = true;
			unloadTrack();
		}
	}

	public void unloadTrack() {
		if (isLoaded()) {
			// The phase drops to IDLE and pending worker matches are cleared at once, so isLoaded
			// is false before the native unload finishes, while currentTrack stays set until the
			// callback.
			phase = PHASE_IDLE;
			worker.clearPending();
			notifyTrackHidden(currentTrack);
			JNIGlue.getInstance().unloadTrack(currentTrack, new UnloadTrack.Callback() {

				@Override
				public void onTrackUnloaded(TrackEntry track) {
					++generation;
					// The phase is already IDLE here, so setElevationProfile publishes null to
					// elevation listeners.
					setElevationProfile(null);
					currentMatch = null;
					currentTrack = null;
					if (skipClear) {
						skipClear = false;
					} else {
						trackStore.setEntry(null);
					}
				}
			});
		}
	}

	/**
	 * A fresh TrackMatch replaces any earlier one. Native matching is enabled, and the match is
	 * queued and the worker woken before the phase advances to MATCHING.
	 */
	public void startMatching() {
		if (isLoaded() && phase == PHASE_MATCHABLE) {
			currentMatch = new TrackMatch(currentTrack.getID());
			trackBridge.enableTrackMatching(currentTrack.getID());
			worker.setPendingMatches(currentMatch);
			worker.signalWork();
			phase = PHASE_MATCHING;
			matchStarted = true;
		}
	}

	public void getAnchor(long trackId, Coord pos) {
		trackBridge.getTrackAnchor(trackId, pos);
	}

	public void getBounds(long trackId, Coord min, Coord max) {
		trackBridge.getTrackBounds(trackId, min, max);
	}

	public double getLength(long trackId) {
		return trackBridge.getTrackLength(trackId);
	}

	public TrackEntry getCurrentTrack() {
		return currentTrack;
	}

	public long getGeneration() {
		return generation;
	}

}
