package de.valrovik.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's launcher stand-in: Robolectric is the app's host here, and this class does the host's
 * part only, as the device's launcher and system would. It launches the activity of the manifest's
 * LAUNCHER intent, idles the main looper, answers the system permission dialog as a user tapping
 * "Allow" would (the system grants, then hands the result to the activity), brings up each activity
 * the app starts (those started together in order, the last on top; one that finishes in onCreate
 * is destroyed, not started; one of another app is printed and kept in {@link #outside}; one
 * started while screens of the app are kept is not the task's root; clear top finishes the ones
 * down to the one of its class, which is created again) and
 * closes the ones it finishes, returning to the one below with its result; its GPS receiver
 * reports {@link #gps} once the app asks for location updates; its media player knows the audio
 * files the app opens. {@link #start()} runs until the screen settles, draws the decor view of
 * the resumed activity with @GraphicsMode(NATIVE) to target/screen.png and prints the activity. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The normal permissions the manifest requests: Android grants them at install. */
    private static final List<String> NORMAL_PERMISSIONS = Arrays.asList(Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.FOREGROUND_SERVICE);

    private ActivityController<? extends Activity> shown;
    /** The activities below the one shown, each with the start of the one above it. */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    private final Deque<ShadowActivity.IntentForResult> starts = new ArrayDeque<>();
    /** The intents the app started for other apps' screens, which the host does not show. */
    public final List<Intent> outside = new ArrayList<>();

    /** The device's position, reported once: the market place of Alfeld (Leine), in the bundled map. */
    public Location gps = position(51.9846, 9.8152);

    /** A GPS fix at latitude, longitude. */
    public static Location position(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    public Activity current() {
        return shown.get();
    }

    /** The lifecycle of the activity shown, which the system drives (leave, return). */
    public ActivityController<? extends Activity> controller() {
        return shown;
    }

    /**
     * Starts the activity the launcher starts: the manifest's MAIN/LAUNCHER one. The app is
     * installed as the system installs it: with the normal permissions it requests granted.
     */
    public Activity launch() throws Exception {
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = shadowOf(manager).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            if (NORMAL_PERMISSIONS.contains(info.requestedPermissions[i])) {
                // Only these four are granted. Android grants every normal permission the manifest
                // requests at install, so any other normal permission stays denied here.
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(StartApp::mediaInfo);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return show(intent);
    }

    /** Launches the app and runs it until an activity of the type shows, which it returns. */
    public <T extends Activity> T launch(Class<T> type) throws Exception {
        launch();
        assertTrue(runUntil(() -> type.isInstance(current()) && !current().isDestroyed(), 20000));
        return type.cast(current());
    }

    /**
     * What the device's media player finds in an audio file the app opens (a file or a raw
     * resource): its duration, from an Ogg stream's last granule position and sample rate, else
     * as javax.sound reads it (WAV). Null, so the player refuses it, when there is no such file.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        Uri uri = Uri.parse(ReflectionHelpers.getField(source, "dataSource"));
        try (InputStream in = "android.resource".equals(uri.getScheme())
                ? RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()))
                : new FileInputStream(uri.getPath())) {
            byte[] data = in.readAllBytes();
            ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            if (new String(data, 0, 4, StandardCharsets.US_ASCII).equals("OggS")) {
                int last = new String(data, StandardCharsets.ISO_8859_1).lastIndexOf("OggS");
                return new ShadowMediaPlayer.MediaInfo((int) (bytes.getLong(last + 6) * 1000 / bytes.getInt(27 + (data[26] & 0xFF) + 12)), 0);
            }
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            return new ShadowMediaPlayer.MediaInfo((int) (format.getFrameLength() * 1000 / format.getFormat().getFrameRate()), 0);
        } catch (IOException | RuntimeException | UnsupportedAudioFileException e) {
            return null;
        }
    }

    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent);
        // Robolectric answers every activity as its task's root; one started while screens of the app are kept is not.
        shadowOf(next.get()).setIsTaskRoot(shown == null || shown.get().isFinishing() && below.isEmpty());
        shown = next.create();
        // As Android does: an activity that finishes in onCreate is destroyed, not started.
        if (shown.get().isFinishing()) {
            shown.destroy();
        } else {
            shown.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        return shown.get();
    }

    /**
     * Runs the app until done says so (false on timeout): idles the main looper, answers permission
     * requests, follows activity starts.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** One round of the host; true when the app did something. */
    private boolean step() throws Exception {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        // Bounded: a background loop that sleeps on the host's clock posts without pause, so the
        // looper might never run dry while it waits (e.g. for the user's map choice).
        for (int i = 0; i < 500 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Activity activity = current();
        ActivityController<? extends Activity> leaving = activity.isFinishing() && !activity.isDestroyed() ? shown : null;
        // Activities started together (a task stack) come up in order, the last one on top.
        Deque<Intent> started = new ArrayDeque<>();
        Map<Intent, ShadowActivity.IntentForResult> requests = new IdentityHashMap<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.push(intent);
        }
        for (ShadowActivity.IntentForResult start; (start = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            requests.put(start.intent, start);
        }
        if (leaving != null) {
            // As Android does: the finished activity pauses, the next one comes up, then it stops.
            leaving.pause();
        }
        for (Intent intent : started) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The system's permission dialog: the user allows, the system grants and returns the result.
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // Every name is granted, even one the manifest does not request. Android answers
                // such a request as denied, and lets the user deny the others.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                int[] results = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    results[i] = current().checkSelfPermission(names[i]);
                }
                shadowOf(current()).receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                continue;
            }
            // Implicit intents are not resolved: each one goes to another app here, while Android
            // may resolve one to an activity of this app.
            if (intent.getComponent() == null) {
                // Another app's screen (a web, phone or mail link, the package installer): that app
                // comes up, this one stays as it is.
                System.out.println("Leaving to another app: " + intent);
                outside.add(intent);
                continue;
            }
            boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            // Neither FLAG_ACTIVITY_SINGLE_TOP nor the manifest's launch mode is read, so the
            // cleared-to activity is always created again. For single top, Android instead hands
            // the intent to the existing activity through onNewIntent.
            if (clearTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && below.stream().anyMatch(old -> old.get().getComponentName().equals(intent.getComponent()))) {
                // The new task replaces the app's activities, or (clear top) those down to the one of
                // that class finish with it: in standard launch mode it is created again.
                for (boolean more = !below.isEmpty(); more; ) {
                    ActivityController<? extends Activity> old = below.pop();
                    starts.pop();
                    more = !below.isEmpty() && (clearTask || !old.get().getComponentName().equals(intent.getComponent()));
                    old.get().finish();
                    old.destroy();
                }
                if (leaving == null && !shown.get().isDestroyed()) {
                    shown.get().finish();
                    leaving = shown.pause();
                }
            }
            // The caller pauses, unless it has already stopped (the user left with Home).
            ActivityController<? extends Activity> caller = leaving == null && !shown.get().isDestroyed()
                    ? shown.get().isResumed() ? shown.pause() : shown : null;
            ShadowActivity.IntentForResult start = requests.getOrDefault(intent, new ShadowActivity.IntentForResult(intent, -1));
            show(intent);
            if (caller != null) {
                // The caller stays below the new activity, stopped, until that one finishes.
                below.push(caller.stop());
                starts.push(start);
            }
            if (leaving != null) {
                leaving.stop().destroy();
                leaving = null;
            }
        }
        busy |= !started.isEmpty();
        if ((leaving != null || current().isDestroyed()) && !below.isEmpty()) {
            // As Android does: the caller comes back, gets the result of one started for a result, resumes
            // (also when the one it started finished in onCreate).
            Activity done = leaving != null ? activity : current();
            ShadowActivity.IntentForResult start = starts.pop();
            shown = below.pop().restart();
            if (start.requestCode >= 0) {
                shadowOf(shown.get()).receiveResult(start.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            shown.resume();
            busy = true;
        }
        if (leaving != null) {
            leaving.stop().destroy();
        }
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        if (gps != null && !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty()) {
            shadowOf(locations).simulateLocation(gps);
            // Only one fix is sent, while a device keeps reporting for as long as location updates
            // are requested.
            gps = null;
            busy = true;
        }
        return busy;
    }

    @Test
    public void start() throws Exception {
        launch();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(5);
        }
        Activity activity = current();
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + activity.getClass().getName() + " (" + activity.getTitle() + "), screen in " + png.getPath());
    }
}
