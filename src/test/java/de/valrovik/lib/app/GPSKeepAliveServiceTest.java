/*
 * Robolectric tests of the GPS keep-alive service: with the location allowed and the map shown,
 * leaving the map must start GPSKeepAliveService in the foreground with the GPS notification. The
 * tests then check that returning to the map stops it and clears the notification, that the
 * notification brings back the map left or starts the app anew, how the wake lock and reminder
 * scheduler follow the screen, and that removing the task stops the service and kills the process.
 */
package de.valrovik.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import app.resources.StringIds;
import de.valrovik.host.StartApp;
import de.valrovik.lib.ui.activity.MapActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GPSKeepAliveServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final StartApp host = new StartApp();
    /**
     * The map's controller from the launch, used to pause, stop and resume it.
     */
    private ActivityController<? extends Activity> map;

    /** The user has allowed the location; the map is shown and GPS is in use, as after the setup. */
    @Before
    public void showMapWithGps() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch(MapActivity.class);
        map = host.controller();
        AppRegistry.getAppFacade().getLocationListener().requestLocation();
        // Stops asked while the map is shown find no service running.
        while (shadowOf(app).getNextStoppedService() != null) {
        }
        // The started-service queue must be empty here, so background() takes the start caused by
        // leaving the map.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** The user leaves the app; the system runs the service the app then starts. */
    private ServiceController<GPSKeepAliveService> background() {
        map.pause().stop();
        // Taking the intent removes it from the queue; the service is then built from that same
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSKeepAliveService.class.getName(), started.getComponent().getClassName());
        // create and startCommand run the service's start as the system would; start id 1 marks
        // the first start.
        return Robolectric.buildService(GPSKeepAliveService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void backgroundWithGpsKeepsServiceInForegroundUntilActivityStarts() {
        ServiceController<GPSKeepAliveService> service = background();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("channel_gps", notification.getChannelId());
        assertEquals(app.getString(StringIds.titleGPSNotification), notification.extras.getString(Notification.EXTRA_TITLE));
        // Exactly one notification is active: the foreground one.
        assertEquals(1, notifications.getActiveNotifications().length);

        map.start().resume();
        // The stop is only recorded, so destroy is called to run the service's teardown before the
        // notification count is checked.
        assertEquals(GPSKeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void notificationReturnsToTheMapLeftOrStartsApp() throws Exception {
        // Kept to check that the same map instance comes back.
        Activity left = host.current();
        Notification notification = shadowOf(background().get()).getLastForegroundNotification();
        // Without a mutability flag API 31+ refuses to create it.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // Left with Home: the map left comes back, and the app is not started again.
        notification.contentIntent.send();
        // Needs a resumed screen and no activity start still pending.
        assertTrue(host.runUntil(() -> host.current().isResumed() && shadowOf(app).peekNextStartedActivity() == null, 10000));
        assertSame(left, host.current());
        // Left with Back: no screen of the app is left, so the app starts.
        left.onBackPressed();
        // Once the map is destroyed no screen of the app is left, so the notification's target has
        // to start the app itself.
        assertTrue(host.runUntil(() -> left.isDestroyed(), 5000));
        notification.contentIntent.send();
        // A new MapActivity must come up, not the destroyed one.
        assertTrue(host.runUntil(() -> host.current() instanceof MapActivity && host.current() != left, 20000));
    }

    @Test
    public void wakeLockHeldWhileScreenOffForAtMostAnHour() {
        background();
        // The latest wake lock, taken after the service started.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wakeLock.isHeld());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wakeLock.isHeld());
        // Screen on releases only the wake lock; the reminder scheduler keeps running.
        assertTrue(AppRegistry.getAppFacade().getReminderScheduler().isRunning());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // After an hour with the screen off, both the wake lock and the reminder scheduler stop
        // although the screen stays off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertFalse(wakeLock.isHeld());
        assertFalse(AppRegistry.getAppFacade().getReminderScheduler().isRunning());
    }

    @Test
    public void removingTaskStopsServiceAndRestartsProcess() {
        GPSKeepAliveService service = background().get();
        // Called by hand with a null intent; the service must stop itself in response.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The process is killed one second after the task removal, so the clock is advanced before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
