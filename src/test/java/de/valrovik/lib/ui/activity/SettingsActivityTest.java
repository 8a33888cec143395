/*
 * Drives the settings screen under Robolectric after the host app has opened the map, and checks
 * that each choice made there reaches the rest of the app. openScreen must run first in every
 * test: it builds the activity, keeps it and its controller in fields, and returns the fragment of
 * the tapped header. tap, ok and checks then work on the rows and dialogs of that fragment. The
 * POI tests read one choice three ways: from the dialog's tree, from the saved preferences through
 * AppSettings, and from pixels of the plotted map.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.IntegerRes;
import app.resources.StringIds;
import common.lib.util.net.NetworkStateSource;
import de.valrovik.host.StartApp;
import de.valrovik.lib.AppSettings;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.TreeView;
import de.valrovik.lib.ui.TriState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /** The map colours of the GPS marker's core and of the category Sights. */
    private static final int WHITE = 0xFFFFFF, SIGHTS = 0xC62828;

    private final StartApp host = new StartApp();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are the default preferences the app writes, so selection and the volume test read what
     * the dialogs saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private PreferenceActivity settings;
    private ActivityController<SettingsActivity> controller;

    /** Starts the app, opens the settings and taps the header with the given title. */
    private PreferenceFragment openScreen(int title) throws Exception {
        host.launch(MapActivity.class);
        // setup runs create, start and resume; the controller is kept so a test can save state and
        // destroy this activity later.
        settings = (controller = Robolectric.buildActivity(SettingsActivity.class).setup()).get();
        ListView headers = settings.getListView();
        // The settings offer exactly three headers, and the test fails here before any lookup if
        // that count changes.
        assertEquals(3, headers.getCount());
        for (int i = 0; i < headers.getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getItemAtPosition(i);
            // Header titles are CharSequences resolved against the resources, so the match uses
            // contentEquals on the string of the given id.
            if (app.getString(title).contentEquals(header.getTitle(app.getResources()))) {
                headers.performItemClick(headers.getChildAt(i), i, i);
            }
        }
        // The click only queues the fragment change; idling the main looper commits it, so the
        // fragment list is not empty on the next line.
        ShadowLooper.idleMainLooper();
        // After the commit, the first fragment the manager holds is the screen of the tapped
        // header.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    /** Taps the row of a preference; returns the dialog it opened, if any. */
    private AlertDialog tap(PreferenceFragment screen, int key) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        // The preference is found by the string behind the key id, and the loop below matches rows
        // by identity with that object.
        Preference preference = screen.findPreference(app.getString(key));
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                // The list's own item id is passed, so click listeners get the same arguments a
                // real tap gives.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        ShadowLooper.idleMainLooper();
        // This is the last dialog shown in the test, so for a row that opens none, such as a
        // checkbox, the value has nothing to do with this tap and callers ignore it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void ok(AlertDialog dialog) {
        // The positive button runs the dialog's save logic; idling lets posted work, such as
        // summary updates, finish before the checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The checks of the POI tree's rows, by label. */
    private Map<String, TriState> checks(AlertDialog dialog) {
        // Only row views that exist as children of the tree are read, so the map holds the rows
        // that are laid out, keyed by their name text.
        TreeView tree = dialog.findViewById(IdRes.poiList);
        Map<String, TriState> rows = new HashMap<>();
        for (int i = 0; i < tree.getChildCount(); i++) {
            TextView name = tree.getChildAt(i).findViewById(IdRes.name);
            // Each value is the row's check view itself, so a test can both read its state and
            // click it.
            rows.put(name.getText().toString(), tree.getChildAt(i).findViewById(IdRes.check));
        }
        return rows;
    }

    /** The POI selection as AppSettings reports it, by label. */
    private Map<String, Integer> selection() {
        Map<String, Integer> states = new HashMap<>();
        // The root goes under the empty label. A category and a POI with the same label share one
        // key, and the one visited later wins. The states are the stored integers; the test below
        // pairs 0 with an off row, 1 with an on row and 2 with the mixed root.
        AppSettings.getInstance().visitPois(prefs, "en", new AppSettings.PoiVisitor() {
            public void onRoot(String keywords, int state) { states.put("", state); }
            public void onCategory(int id, String label, String keywords, int state) { states.put(label, state); }
            public void onPoi(int uid, String label, String keywords, int state) { states.put(label, state); }
        });
        return states;
    }

    /** Pixels of the colour in the map's plot, which has RGB_565's precision. */
    private static int pixels(int rgb) {
        Bitmap frame = AppRegistry.getAppFacade().getPlotter().getBitmap();
        // With no frame yet, the array is empty and the count is zero, which keeps runUntil
        // polling.
        int[] px = new int[frame == null ? 0 : frame.getWidth() * frame.getHeight()];
        if (frame != null) {
            frame.getPixels(px, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        }
        // The mask keeps the top five bits of red and blue and six of green and drops alpha, so a
        // pixel matches after RGB_565 rounding: SIGHTS 0xC62828 masks to 0xC02828, and so does a
        // plotted 0xC42A2C.
        return (int) Arrays.stream(px).filter(p -> (p & 0xF8FCF8) == (rgb & 0xF8FCF8)).count();
    }

    @Test
    public void poiTreeSavesSelectionThatNextVisitShows() throws Exception {
        PreferenceFragment map = openScreen(StringIds.prefHeaderMap);
        // The map follows the GPS position to Alfeld, among its sights.
        assertTrue(host.runUntil(() -> pixels(WHITE) > 0 && pixels(SIGHTS) > 0, 20000));
        // The pixel count with all sights shown, used at the end to check that switching back
        // restores the same plot.
        int sights = pixels(SIGHTS);
        Preference pois = map.findPreference(app.getString(StringIds.keyShowPOIs));
        assertEquals(app.getString(StringIds.summaryShowPOIsOn), pois.getSummary());
        AlertDialog dialog = tap(map, StringIds.keyShowPOIs);
        // Turning one category off while the others stay on leaves the root row mixed.
        checks(dialog).get("Sights").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(TriState.State.Indeterminate, checks(dialog).get(app.getString(StringIds.valueAllPOIs)).getState());
        ok(dialog);
        // The map plots again, without the sights.
        assertTrue(host.runUntil(() -> pixels(SIGHTS) == 0, 10000));

        // pois is the same Preference object as before, and its summary follows the saved root
        // state.
        assertEquals(app.getString(StringIds.summaryShowPOIsIndet), pois.getSummary());
        Map<String, Integer> saved = selection();
        assertEquals(2, (int) saved.get(""));
        assertEquals(0, (int) saved.get("Sights"));
        assertEquals(1, (int) saved.get("Food & drink"));

        // Reopening builds the tree again from what was saved, so these states prove the save
        // round trip.
        dialog = tap(map, StringIds.keyShowPOIs);
        assertEquals(TriState.State.Off, checks(dialog).get("Sights").getState());
        assertEquals(TriState.State.On, checks(dialog).get("Food & drink").getState());
        // The indeterminate root cycles on: everything is shown again.
        checks(dialog).get(app.getString(StringIds.valueAllPOIs)).performClick();
        ok(dialog);
        assertEquals(app.getString(StringIds.summaryShowPOIsOn), pois.getSummary());
        // 1 marks Sights as on again after the root click.
        assertEquals(1, (int) selection().get("Sights"));
        assertTrue(host.runUntil(() -> pixels(SIGHTS) == sights, 10000));
    }

    @Test
    public void openPoiTreeKeepsChoicesThroughParcelledState() throws Exception {
        // Sights is clicked but the dialog is never confirmed, so the choice lives only in the
        // dialog's state.
        AlertDialog dialog = tap(openScreen(StringIds.prefHeaderMap), StringIds.keyShowPOIs);
        checks(dialog).get("Sights").performClick();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Writing the bundle to a Parcel and reading it back puts each value through its parcelled
        // form, as when the system restores state after a process restart; state held only as live
        // object references would not survive this.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // The activity's class loader lets readBundle rebuild app classes stored in the state.
        Bundle restored = parcel.readBundle(SettingsActivity.class.getClassLoader());
        parcel.recycle();
        // The old activity is gone before the new one starts, so the dialog found next must come
        // from the restored state.
        controller.pause().stop().destroy();

        // setup with the bundle passes it as the saved instance state through create and restore.
        Robolectric.buildActivity(SettingsActivity.class).setup(restored);
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(TriState.State.Off, checks(dialog).get("Sights").getState());
        assertEquals(TriState.State.Indeterminate, checks(dialog).get(app.getString(StringIds.valueAllPOIs)).getState());
    }

    @Test
    public void volumeIsStoredAndSet() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        PreferenceFragment general = openScreen(StringIds.prefHeaderGeneral);
        int before = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        // The notification volume starts one below its maximum, so one up press reaches the
        // maximum and the full-volume summary applies.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), before + 1);
        // The test keeps the players the app makes.
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // The listener must be set before the tap so that the preview player the dialog creates is
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        AlertDialog dialog = tap(general, StringIds.keyNotificationVolume);
        SeekBar seekBar = dialog.findViewById(IdRes.seekbar);
        assertEquals(before, seekBar.getProgress());
        // The dialog handles the volume key itself: the seek bar moves one step and the notify
        // sound plays as a preview.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(before + 1, seekBar.getProgress());
        assertEquals(IntegerRes.notify, sounds.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        ok(dialog);

        // The default of -1 makes a missing entry fail the check instead of matching a stored
        // value.
        assertEquals(before + 1, prefs.getInt(app.getString(StringIds.keyNotificationVolume), -1));
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertEquals(app.getString(StringIds.summaryNotificationVolumeFull), general.findPreference(app.getString(StringIds.keyNotificationVolume)).getSummary());
    }

    @Test
    public void networkSettingsReachTheNetworkMonitor() throws Exception {
        PreferenceFragment update = openScreen(StringIds.prefHeaderUpdate);
        NetworkStateSource monitor = AppRegistry.getAppFacade().getNetworkMonitor();
        assertFalse(monitor.isRoamingEnabled());
        assertFalse(monitor.isMobileDataEnabled());
        // Tapping the roaming row toggles its checkbox, and the monitor sees the change at once,
        // without a dialog.
        tap(update, StringIds.keyNetworkRoaming);
        assertTrue(monitor.isRoamingEnabled());
        AlertDialog types = tap(update, StringIds.keyNetworkType);
        // Position 0 of the network type list turns mobile data on in the monitor.
        types.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(monitor.isMobileDataEnabled());

        tap(update, StringIds.keyUpdateNow);
        // The Update now row starts UpdateActivity from the settings activity instead of opening a
        // dialog.
        assertEquals(UpdateActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
