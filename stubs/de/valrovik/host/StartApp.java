package de.valrovik.host;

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
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's launcher stand-in: Robolectric is the app's host here, and this class does the host's
 * part only, as the device's launcher and system would. It launches the activity of the manifest's
 * LAUNCHER intent, idles the main looper, answers the system permission dialog as a user tapping
 * "Allow" would (the system grants, then hands the result to the activity), brings up each activity
 * the app starts and closes the ones it finishes, returning to the one below with its result; its
 * GPS receiver reports {@link #gps} once the app asks for location updates. {@link #start()} runs
 * until the screen settles, draws the decor view of the resumed activity with @GraphicsMode(NATIVE)
 * to target/screen.png and prints the activity. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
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
                info.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return show(intent);
    }

    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        shown = Robolectric.buildActivity(type, intent).setup();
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
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (leaving != null) {
            // As Android does: the finished activity pauses, the next one comes up, then it stops.
            leaving.pause();
        }
        if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            // The system's permission dialog: the user allows, the system grants and returns the result.
            String[] names = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                results[i] = activity.checkSelfPermission(names[i]);
            }
            shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            busy = true;
        } else if (next != null && next.getComponent() == null) {
            // Another app's screen (the package installer): the host has none, it keeps the intent.
            outside.add(next);
        } else if (next != null) {
            ActivityController<? extends Activity> caller = leaving == null ? shown.pause() : null;
            ShadowActivity.IntentForResult start = shadowOf(activity).peekNextStartedActivityForResult();
            start = start != null && start.intent == next ? shadowOf(activity).getNextStartedActivityForResult() : new ShadowActivity.IntentForResult(next, -1);
            show(next);
            if (caller != null) {
                // The caller stays below the new activity, stopped, until that one finishes.
                below.push(caller.stop());
                starts.push(start);
            }
            busy = true;
        } else if (leaving != null && !below.isEmpty()) {
            // As Android does: the caller comes back, gets the result of one started for a result, resumes.
            ShadowActivity.IntentForResult start = starts.pop();
            shown = below.pop().restart();
            if (start.requestCode >= 0) {
                shadowOf(shown.get()).receiveResult(start.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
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
