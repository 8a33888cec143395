/*
 * Runs the update screen against a local UpdateServer that serves files published under the app's
 * own update URLs, on a faked network. Each test publishes an app or map update, opens the screen
 * as settings or a notification would, and waits on a row's status text, finding the row by its
 * type name. installUpdate taps a row and confirms the install dialog. A map update is the bundled
 * map with the version in its info.txt rewritten, so the screen can be offered a version newer
 * than the installed one, or the same one.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.StringIds;
import de.valrovik.host.StartApp;
import de.valrovik.host.UpdateServer;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.app.AppRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    private final StartApp host = new StartApp();
    private final Context app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // a new process: no update screen started, no toast shown yet
        ReflectionHelpers.setStaticField(UpdateActivity.class, "startCount", 0);
        ReflectionHelpers.setStaticField(UpdateActivity.class, "lastToastTime", 0L);
        // Each test gets its own server folder, so published files never carry over between tests.
        server = new UpdateServer(Files.createTempDirectory("updates").toFile());
        // The update URL preference points the app at this server; commit writes it before any
        // activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PrefKeys.keyUpdateUrl(), server.url()).commit();
        // Every test starts on a connected WLAN and can switch the network through network.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void network(NetworkInfo info) {
        // Sets what ConnectivityManager reports as the active network; null means there is none.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Publishes content as the app update with the given version code. */
    private File publishApp(byte[] content, String version) throws Exception {
        // The path comes from the app's own URL scheme for its package, so the server answers
        // where the app asks.
        return server.publish(AppRegistry.getAppFacade().getUpdateUrls().apkUrl(app.getPackageName()), "update.apk", content, version);
    }

    /** Publishes the bundled map with the given version as the map update. */
    private File publishMap(String version) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(app.getAssets().open("LeineBergland.map.zip"));
             ZipOutputStream out = new ZipOutputStream(zip)) {
            // Copies every entry with its content, rewriting only info.txt.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] content = in.readAllBytes();
                if (entry.getName().endsWith("info.txt")) {
                    // The bundled map carries 2024.06.1, the version the damaged-download test
                    // expects to remain installed; replacing it gives the served copy the version
                    // passed in, so publishing 2024.06.1 offers nothing new.
                    content = new String(content, StandardCharsets.UTF_8).replace("2024.06.1", version).getBytes(StandardCharsets.UTF_8);
                }
                // A new entry with only the name lets the output stream compute size and checksum
                // from the bytes actually written.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
            }
        }
        String url = AppRegistry.getAppFacade().getUpdateUrls().datasetUrl(app.getPackageName());
        // Returns the served file, whose length is the size the screen shows and whose bytes a
        // test can damage.
        return server.publish(url, "LeineBergland.map.zip", zip.toByteArray(), version);
    }

    private ListView list() {
        return host.current().findViewById(IdRes.list);
    }

    /** The position of the row of the update type (app, map), or -1. */
    private int position(int typeName) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter and identified by its update type
            // text.
            if (app.getString(typeName).equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(IdRes.updateType)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** The text of a view in the row of the update type. */
    private String row(int typeName, int viewId) {
        int i = position(typeName);
        // null when the screen has no row of that type.
        return i < 0 ? null : ((TextView) list().getAdapter().getView(i, null, list()).findViewById(viewId)).getText().toString();
    }

    private boolean rowSays(int typeName, int text) {
        // False while another screen is current, so runUntil keeps waiting through screen changes.
        return host.current() instanceof UpdateActivity && app.getString(text).equals(row(typeName, IdRes.updateAvail));
    }

    private boolean mapRowSays(int text) {
        return rowSays(StringIds.updateTypeMap, text);
    }

    /** Starts the app from the launcher, then the update screen from the map screen, as settings do. */
    private void openUpdateScreen() throws Exception {
        // launch returns the map activity, which then starts the update screen.
        host.launch(MapActivity.class).startActivity(new Intent(app, UpdateActivity.class));
        // Both the app row and the map row must be listed before the tests read them.
        assertTrue(host.runUntil(() -> host.current() instanceof UpdateActivity && list().getAdapter().getCount() == 2, 20000));
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void installUpdate(int typeName) throws Exception {
        // Clicking the row opens the install dialog; the wait's result is not asserted, but the
        // title check below fails if no dialog appeared.
        list().performItemClick(null, position(typeName), 0);
        host.runUntil(() -> dialog() != null && dialog().isShowing(), 5000);
        assertEquals(app.getString(StringIds.titleInstallUpdate), shadowOf(dialog()).getTitle().toString());
        // The positive button starts the download and install of that update.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void checksFindUpdatesPutOnServerAfterStart() throws Exception {
        publishMap("2024.06.1");
        host.launch(MapActivity.class);
        // the check at the start is done
        assertTrue(host.runUntil(() -> AppRegistry.getAppFacade().getStorageManager().getUpdateInfo(1).hasBeenChecked(), 20000));
        // The check at start ran before the app update existed, so only the update screen's own
        // check can find it.
        publishApp(new byte[]{1}, "2");
        // Settings, Updates, "Check now"
        host.current().startActivity(new Intent(host.current(), UpdateActivity.class));
        assertTrue(host.runUntil(() -> rowSays(StringIds.updateTypeApp, StringIds.updateAvailYes), 20000));
        // The map on the server has the installed version, so its row reports no update.
        assertEquals(app.getString(StringIds.updateAvailNo), row(StringIds.updateTypeMap, IdRes.updateAvail));

        // The newer map is published while the screen is open, so only the menu check picks it up.
        long size = publishMap("2024.07.1").length();
        shadowOf(host.current()).clickMenuItem(IdRes.actionCheck);
        assertTrue(host.runUntil(() -> mapRowSays(StringIds.updateAvailYes), 20000));
        // The size column shows the served file's length, formatted for the app's locale.
        assertEquals(LocaleHelper.formatSize(size, LocaleHelper.getLocale(app.getResources())), row(StringIds.updateTypeMap, IdRes.updateSize));
    }

    @Test
    public void updateDialogComesBackAfterRecreation() throws Exception {
        publishMap("2024.07.1");
        openUpdateScreen();
        assertTrue(host.runUntil(() -> mapRowSays(StringIds.updateAvailYes), 20000));
        list().performItemClick(null, position(StringIds.updateTypeMap), 0);
        host.runUntil(() -> dialog() != null && dialog().isShowing(), 5000);
        // Recreating with the install dialog open must bring back a dialog with the same title.
        host.controller().recreate();
        assertTrue(dialog().isShowing());
        assertEquals(app.getString(StringIds.titleInstallUpdate), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void appUpdateGoesToInstallerThroughFileProvider() throws Exception {
        byte[] apk = "the new app".getBytes(StandardCharsets.UTF_8);
        publishApp(apk, "2");
        // the user allowed this app to install apps
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        openUpdateScreen();
        assertTrue(host.runUntil(() -> rowSays(StringIds.updateTypeApp, StringIds.updateAvailYes), 20000));
        installUpdate(StringIds.updateTypeApp);
        // host.outside collects intents that leave the app, such as the one to the system
        // installer.
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
        Intent install = host.outside.get(0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is shared through the app's FileProvider authority with a read grant, not as a
        // file path.
        assertEquals(app.getString(StringIds.file_provider), install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // Reading the content URI must give back exactly the published bytes.
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void notificationAppearsWhileNoUpdateScreenIsOpen() throws Exception {
        publishMap("2024.07.1");
        // Only the map screen opens, so the update found by the check at start appears as a
        // notification.
        host.launch(MapActivity.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 20000));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(app.getString(StringIds.notifyUpdateMap), shadowOf(shown.get(0)).getContentText().toString());

        // Sending the notification's intent opens the update screen listing only the map row,
        // hence a count of one.
        shown.get(0).contentIntent.send();
        assertTrue(host.runUntil(() -> mapRowSays(StringIds.updateAvailYes), 20000));
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void downloadIsVerifiedAndRestartInstallsMap() throws Exception {
        publishMap("2024.07.1");
        openUpdateScreen();
        assertTrue(host.runUntil(() -> mapRowSays(StringIds.updateAvailYes), 20000));
        installUpdate(StringIds.updateTypeMap);
        assertTrue(host.runUntil(() -> dialog().isShowing()
                && app.getString(StringIds.infoRestartForMapUpdate).equals(shadowOf(dialog()).getMessage().toString()), 20000));
        // The row reads as verified by the time the restart request is shown.
        assertTrue(mapRowSays(StringIds.updateVerified));

        // Confirming restarts into the map screen, which then reports the downloaded version.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.current() instanceof MapActivity, 20000));
        assertEquals("2024.07.1", JNIGlue.getInstance().datasetVersion());
    }

    @Test
    public void damagedDownloadFailsVerification() throws Exception {
        File served = publishMap("2024.07.1");
        byte[] content = Files.readAllBytes(served.toPath());
        // Flipping the lowest bit of the middle byte keeps the size but makes verification fail.
        content[content.length / 2] ^= 1;
        Files.write(served.toPath(), content);
        openUpdateScreen();
        assertTrue(host.runUntil(() -> mapRowSays(StringIds.updateAvailYes), 20000));
        installUpdate(StringIds.updateTypeMap);
        assertTrue(host.runUntil(() -> mapRowSays(StringIds.updateFailDownload), 20000));

        list().performItemClick(null, position(StringIds.updateTypeMap), 0);
        host.runUntil(() -> dialog().isShowing(), 5000);
        assertEquals(app.getString(StringIds.infoVerificationFailed), shadowOf(dialog()).getMessage().toString());
        // The failed download leaves the installed map at its bundled version.
        assertEquals("2024.06.1", JNIGlue.getInstance().datasetVersion());
    }

    @Test
    public void noDownloadOverMobileDataWhenWlanOnly() throws Exception {
        publishMap("2024.07.1");
        openUpdateScreen();
        assertTrue(host.runUntil(() -> mapRowSays(StringIds.updateAvailYes), 20000));
        // Switches to a mobile LTE connection after the check, while downloads are limited to
        // WLAN.
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // The broadcast tells the app that the connection changed, as the system would.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        installUpdate(StringIds.updateTypeMap);
        assertTrue(host.runUntil(() -> mapRowSays(StringIds.updateFailDownload), 20000));
        // The refused download shows the no-network toast and marks the row as a failed download.
        assertEquals(app.getString(StringIds.notifyNoNetwork), ShadowToast.getTextOfLatestToast());

        list().performItemClick(null, position(StringIds.updateTypeMap), 0);
        host.runUntil(() -> dialog().isShowing(), 5000);
        // The row's dialog then names the network as the cause.
        assertEquals(app.getString(StringIds.infoDownloadFailedNetwork), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void noNetworkGivesToast() throws Exception {
        // With no active network, opening the screen shows a toast and the map's availability
        // stays unknown.
        network(null);
        openUpdateScreen();
        assertEquals(app.getString(StringIds.notifyNoNetwork), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(StringIds.updateAvailUnknown), row(StringIds.updateTypeMap, IdRes.updateAvail));
    }
}
