/*
 * Starts the app on a fresh data folder and follows the splash screen's map setup: installing the
 * bundled map, asking which of two map files to use, reporting a damaged file, and finishing an
 * install across recreation or a trip to the home screen. offer drops a file next to the bundled
 * map and waits for the source dialog, pick taps the named entry, and choose does both. Most waits
 * go through host.runUntil because the setup work finishes while the test thread waits.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;

import app.core.common.data.source.DatasetSource;
import app.resources.StringIds;
import de.valrovik.host.StartApp;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.StoragePaths;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final StartApp host = new StartApp();
    private final Context app = RuntimeEnvironment.getApplication();

    private File installed(String name) {
        // An installed map lands in the map directory the app derives from the context.
        return new File(StoragePaths.getMapDirectory(app), name);
    }

    private boolean dialogShown(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // True only for a dialog still on screen whose title is the string of the given id.
        return dialog != null && dialog.isShowing() && app.getString(title).equals(shadowOf(dialog).getTitle().toString());
    }

    /** Puts a map file in the data folder, waits for the source choice and picks it. */
    private void choose(String name, byte[] content) throws Exception {
        offer(name, content);
        pick(name);
    }

    private void offer(String name, byte[] content) throws Exception {
        // The file goes into the app's files folder before launch, so the setup finds it as a
        // second source.
        Files.write(new File(app.getFilesDir(), name).toPath(), content);
        host.launch();
        assertTrue(host.runUntil(() -> dialogShown(StringIds.titleDataset), 20000));
    }

    private void pick(String name) {
        ListAdapter sources = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        // Exactly two sources are offered: the bundled map and the offered file.
        assertEquals(2, sources.getCount());
        for (int i = 0; i < sources.getCount(); i++) {
            if (((DatasetSource) sources.getItem(i)).getName().equals(name)) {
                // The match is by the source's name, so the click goes to the offered file and not
                // to the bundled map.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            }
        }
    }

    @Test
    public void startsFromLauncherAndOpensMapWithBundledMap() throws Exception {
        host.launch(MapActivity.class);
        // With no other file present, the bundled map is installed without a dialog and becomes
        // the dataset in use.
        assertTrue(installed("LeineBergland.map.zip").isFile());
        assertEquals(installed("LeineBergland.map.zip"), new File(JNIGlue.getInstance().datasetPath()));
    }

    @Test
    public void damagedMapGivesFailureDialog() throws Exception {
        // A five-byte file that cannot be read as a map.
        choose("Damaged.map.zip", new byte[]{1, 2, 3, 4, 5});
        assertTrue(host.runUntil(() -> dialogShown(StringIds.titleSetupFailed), 20000));
        assertEquals(app.getString(StringIds.failureHierarchy), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure, the splash stays current and no dataset is loaded.
        assertTrue(host.current() instanceof SplashActivity);
        assertFalse(JNIGlue.getInstance().hasDataset());
    }

    @Test
    public void chosenOfTwoSourcesIsInstalled() throws Exception {
        try (InputStream bundled = app.getAssets().open("LeineBergland.map.zip")) {
            // The offered file holds the bundled map's bytes under another name, so it installs.
            choose("Other.map.zip", bundled.readAllBytes());
        }
        assertTrue(host.runUntil(() -> host.current() instanceof MapActivity, 20000));
        assertEquals(installed("Other.map.zip"), new File(JNIGlue.getInstance().datasetPath()));
        // Choosing the other file means the bundled map is never copied.
        assertFalse(installed("LeineBergland.map.zip").exists());
    }

    @Test
    public void recreatedWhileChoosingStillShowsFailure() throws Exception {
        offer("Damaged.map.zip", new byte[]{1, 2, 3, 4, 5});
        // pick then reads the latest dialog, which must be the source choice shown again by the
        // recreated splash.
        host.controller().recreate();
        pick("Damaged.map.zip");
        assertTrue(host.runUntil(() -> dialogShown(StringIds.titleSetupFailed), 20000));
    }

    @Test
    public void recreatedAfterInstallOpensMap() throws Exception {
        try (InputStream bundled = app.getAssets().open("LeineBergland.map.zip")) {
            choose("Other.map.zip", bundled.readAllBytes());
        }
        // The install finishes while the main thread waits, then the splash is recreated.
        for (int i = 0; i < 4000 && !JNIGlue.getInstance().hasDataset(); i++) {
            Thread.sleep(5);
        }
        // Half a second more gives the install's remaining background steps time to finish before
        // the recreate.
        Thread.sleep(500);
        host.controller().recreate();
        assertTrue(host.runUntil(() -> host.current() instanceof MapActivity, 20000));
    }

    @Test
    public void installFinishedAfterHomeOpensMapOnReturn() throws Exception {
        try (InputStream bundled = app.getAssets().open("LeineBergland.map.zip")) {
            offer("Other.map.zip", bundled.readAllBytes());
        }
        host.controller().pause().stop(); // Home while the choice is open
        Thread.sleep(100); // the stopped setup's loop ends, then its listeners go
        shadowOf(Looper.getMainLooper()).idle();
        pick("Other.map.zip"); // the install ends while the splash is away
        assertTrue(host.runUntil(() -> JNIGlue.getInstance().hasDataset(), 20000));
        // Coming back runs restart, start and resume on the same activity, which must notice the
        // finished install and move on to the map.
        host.controller().restart().start().resume();
        assertTrue(host.runUntil(() -> host.current() instanceof MapActivity, 20000));
    }
}
