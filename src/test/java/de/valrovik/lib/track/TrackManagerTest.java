/*
 * Robolectric tests of TrackManager across simulated restarts: the loaded track is stored, brought
 * back by a fresh Application on the same base context, and matched against GPS fixes fed through
 * the shadow LocationManager. Track listeners added late still hear the current state, and a
 * restore that fails reports nothing to them.
 */
package de.valrovik.lib.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import app.resources.IdRes;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.host.StartApp;
import de.valrovik.lib.ShadowJNIGlue;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.activity.MapActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The loaded track across a restart of the app, and GPS fixes matched against it. */
@RunWith(RobolectricTestRunner.class)
public class TrackManagerTest {

    private final StartApp host = new StartApp();
    /**
     * Id 101 is what the listeners and assertions look for.
     */
    private final TrackEntry sevenHills = new TrackEntry(101, "Sieben-Berge-Runde", 2, true);

    private TrackManager startApp() throws Exception {
        host.launch(MapActivity.class);
        // Read from the registry after each launch, so after restart() the caller gets whatever
        // the registry holds then.
        return AppRegistry.getAppFacade().getTrackManager();
    }

    /** A new process: a fresh engine and Application on the same storage, then the launcher again. */
    private TrackManager restart() throws Exception {
        ShadowJNIGlue.reset();
        Application next = RuntimeEnvironment.getApplication().getClass().getDeclaredConstructor().newInstance();
        // attach is not public, hence the reflection call; it gives the new Application the old
        // base context, so files and preferences written before are seen again.
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        // Later getApplication calls, such as those in gpsFix, now return the new Application.
        RuntimeEnvironment.application = next;
        // onCreate is called by hand, as the system would for a new process.
        next.onCreate();
        return startApp();
    }

    private void gpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // GPS fixes come a second apart
        // The time stamps are taken after the clock has advanced, so each fix is newer than the
        // one before.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to the listeners registered with the shadow LocationManager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @Test
    public void restartReloadsLoadedTrackUntilUnloaded() throws Exception {
        startApp().loadTrack(sevenHills);
        // The restarted manager must have track 101 back without loadTrack being called.
        TrackManager tracks = restart();
        assertEquals(101, tracks.getCurrentTrack().getID());
        tracks.unloadTrack();
        // After unloadTrack the next restart finds no track.
        assertFalse(restart().isLoaded());
    }

    @Test
    public void relaunchAfterBackShowsTheMapAndMatchesTheTrack() throws Exception {
        startApp().loadTrack(sevenHills);
        host.current().onBackPressed();
        // Back destroys the map; the launch below then starts again in the same process.
        assertTrue(host.runUntil(() -> host.current().isDestroyed(), 5000));
        List<Boolean> matched = new ArrayList<>();
        // Records true only for a matched result on track 101.
        startApp().addMatchListener(match -> matched.add(match.getTrackId() == 101 && match.isMatched()));
        ImageView map = host.current().findViewById(IdRes.map);
        // The fix is sent only after the map shows an image.
        assertTrue(host.runUntil(() -> map.getDrawable() != null, 20000));
        gpsFix(51.9860, 9.8245);
        assertTrue(host.runUntil(() -> matched.contains(true), 20000));
    }

    /** Records what a track listener hears, as "loaded 101", "shown 101", ... */
    private static TrackManager.TrackListener recorder(List<String> heard) {
        return new TrackManager.TrackListener() {
            @Override public void onTrackCleared() { heard.add("cleared"); }
            @Override public void onTrackLoaded(long id) { heard.add("loaded " + id); }
            @Override public void onTrackHidden(long id) { heard.add("hidden " + id); }
            @Override public void onTrackShown(long id) { heard.add("shown " + id); }
        };
    }

    @Test
    public void trackOpenedOnTheMapIsMatchedAndShownToLateListeners() throws Exception {
        TrackManager tracks = startApp();
        assertFalse(tracks.isMatchReady(101));
        tracks.loadTrack(sevenHills); // the map confirms it and starts matching
        assertTrue(tracks.isMatchReady(101));
        List<String> heard = new ArrayList<>();
        // Added after the load, the listener still hears the state, shown before loaded.
        tracks.addTrackListener(recorder(heard));
        assertEquals(List.of("shown 101", "loaded 101"), heard);
    }

    @Test
    public void failedRestoreLeavesTheNextTrackToTheUser() throws Exception {
        startApp();
        // Stores an entry that the restore in restart() cannot bring back, written straight into
        // the persistence.
        new TrackPersistence().setEntry(new TrackEntry(999, "Gone", 2, true));
        TrackManager tracks = restart();
        List<String> heard = new ArrayList<>();
        tracks.addTrackListener(recorder(heard));
        tracks.loadTrack(sevenHills);
        // The failed restore of 999 reaches the listener as nothing; loading 101 afterwards
        // reports loaded but not shown.
        assertEquals(List.of("loaded 101"), heard);
        assertFalse(tracks.isMatchable());
    }

    @Test
    public void gpsFixOnRestoredTrackYieldsMatch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startApp().loadTrack(sevenHills);
        List<Boolean> matched = new ArrayList<>();
        // The listener goes on the restarted manager, so any match rests on the restored track
        // alone.
        restart().addMatchListener(match -> matched.add(match.getTrackId() == 101 && match.isMatched()));
        gpsFix(51.9860, 9.8245); // between the track's first two points
        assertTrue(host.runUntil(() -> matched.contains(true), 20000));
        gpsFix(52.0500, 9.7000); // kilometres away
        // Only the latest result counts: the far fix must yield an unmatched one.
        assertTrue(host.runUntil(() -> !matched.get(matched.size() - 1), 20000));
    }
}
