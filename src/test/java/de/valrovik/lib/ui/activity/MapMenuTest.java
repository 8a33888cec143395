/*
 * Exercises the map screen's options menu end to end: opening the search screens, the track
 * browser and the track info screen, and checking what they send back to the map. Helpers wait on
 * the host with runUntil for frames, activities and dialogs. They then assert on the centre pixel
 * of the plotter's frame, in RGB_565 precision, and on the shared TrackManager. Tracks are loaded
 * through the browser: the folder row first, then the track row, then the info screen's load
 * button.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.IdRes;
import de.valrovik.host.StartApp;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.track.TrackManager;
import de.valrovik.lib.ui.ProgressButton;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The map screen's menu and what the screens it opens send back, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class MapMenuTest {

    /** The engine's marker colours as the RGB_565 frame shows them. */
    private static final int HOME = rgb565(0x6A1B9A), JUMP = rgb565(0xFF6F00), TRACK = rgb565(0xC2185B);

    private final StartApp host = new StartApp();
    private final TrackManager tracks = AppRegistry.getAppFacade().getTrackManager();
    private MapActivity map;

    /**
     * Cuts an RGB colour down to 5, 6 and 5 bits and widens each part back to 8 bits by repeating
     * its top bits, as a 565 frame reads back. For white, r = 31 gives 31<<3 | 31>>2 = 248 | 7 =
     * 255, so white stays 0xFFFFFFFF.
     */
    private static int rgb565(int rgb) {
        int r = (rgb >> 19) & 31, g = (rgb >> 10) & 63, b = (rgb >> 3) & 31;
        return 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }

    /** From the launcher to the map, which follows the host's GPS position once location is allowed. */
    private void openMap() throws Exception {
        map = host.launch(MapActivity.class);
        assertTrue(host.runUntil(() -> centre() == Color.WHITE, 20000));
    }

    private static int centre() {
        Bitmap frame = AppRegistry.getAppFacade().getPlotter().getBitmap();
        // Returns 0 while no frame exists, which matches none of the marker colours, so the waits
        // keep polling.
        return frame == null ? 0 : frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /** Taps a map menu entry (the overflow shows only visible ones). */
    private void menu(int id) {
        // Visibility is asserted on its own, because performing the action alone says nothing
        // about whether the entry is shown.
        assertTrue(shadowOf(map).getOptionsMenu().findItem(id).isVisible());
        assertTrue(shadowOf(map).getOptionsMenu().performIdentifierAction(id, 0));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void choose(String item) {
        List<CharSequence> items = Arrays.asList(shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(items.indexOf(item));
    }

    /** Answers the question shown; the dialog acts once it closes. */
    private void answer(int button) throws Exception {
        AlertDialog question = dialog();
        question.getButton(button).performClick();
        assertTrue(host.runUntil(() -> !question.isShowing(), 5000));
    }

    private <T extends Activity> T await(Class<T> type) throws Exception {
        // A finishing activity can still be the host's current one while the next one starts, so
        // the wait also requires it not to be finishing.
        assertTrue(host.runUntil(() -> type.isInstance(host.current()) && !host.current().isFinishing(), 10000));
        return type.cast(host.current());
    }

    /** Searches with the search screen chosen in the map menu and taps the first result. */
    private void search(String screen, Class<? extends Activity> type, String query) throws Exception {
        menu(IdRes.find);
        choose(screen);
        Activity find = await(type);
        ((EditText) find.findViewById(IdRes.searchString)).setText(query);
        find.findViewById(IdRes.search).performClick();
        ListView list = find.findViewById(IdRes.resultList);
        // Results arrive asynchronously; the wait ends once the adapter exists and holds at least
        // one row, and then row 0 is tapped.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 10000));
        shadowOf(list).performItemClick(0);
    }

    private static String title(View row) {
        TextView name = row.findViewById(IdRes.pathName), centred = row.findViewById(IdRes.pathNameCentered);
        // A row shows its title in one of two views, and the visible one is read.
        return (name.getVisibility() == View.VISIBLE ? name : centred).getText().toString();
    }

    /** Loads a track from the track browser through its info screen, as the menu's Tracks entry offers. */
    private void loadFromBrowser(String folder, String track) throws Exception {
        menu(IdRes.tracks);
        ListView list = await(TrackBrowseActivity.class).findViewById(IdRes.trackSel);
        for (String title : new String[] { folder, track }) {
            int position = 0;
            // The same list is reused: after the folder row is clicked, the track row is looked up
            // in it again from position 0.
            while (!title.equals(title(list.getAdapter().getView(position, null, list)))) {
                position++;
            }
            list.performItemClick(null, position, position);
        }
        // Loading starts from the info screen. Awaiting the map afterwards makes sure it is back
        // on top before the caller goes on.
        await(TrackInfoActivity.class).findViewById(IdRes.load).performClick();
        await(MapActivity.class);
    }

    @Test
    public void menuOffersSearchScreensAndTrackEntriesOnlyWithATrack() throws Exception {
        openMap();
        // With no track loaded, the unload entry is hidden.
        assertFalse(shadowOf(map).getOptionsMenu().findItem(IdRes.trackUnload).isVisible());
        menu(IdRes.find);
        assertEquals(List.of("By name", "By category", "By place", "By track course"), Arrays.asList(shadowOf(dialog()).getItems()));
        choose("By track course");
        await(FindTrackCourseActivity.class);
    }

    @Test
    public void upFromTracksLeavesOneMap() throws Exception {
        openMap();
        menu(IdRes.tracks);
        shadowOf(await(TrackBrowseActivity.class)).clickMenuItem(android.R.id.home);
        MapActivity up = await(MapActivity.class);
        // Standard launch mode: the map below finishes and is created again with the Up intent.
        assertTrue(map.isDestroyed());
        up.onBackPressed();
        assertTrue(host.runUntil(() -> host.current().isDestroyed(), 5000));
    }

    @Test
    public void placeShownInMapIsCentredWithItsMark() throws Exception {
        openMap();
        search("By place", FindCityActivity.class, "Elze");
        choose("Show in map");
        await(MapActivity.class);
        // Show in map centres on the place, so the centre pixel takes the jump mark's colour, and
        // the back button appears as it does after a pan by hand.
        assertTrue(host.runUntil(() -> centre() == JUMP, 10000));
        assertEquals(View.VISIBLE, map.findViewById(IdRes.back).getVisibility());
    }

    @Test
    public void placeSetAsHomeIsWhereHomeJumps() throws Exception {
        openMap();
        search("By place", FindCityActivity.class, "Gronau");
        choose("Set as home position");
        // The home button then jumps to the place just set, so its home mark shows at the centre.
        await(MapActivity.class).findViewById(IdRes.jumpHome).performClick();
        assertTrue(host.runUntil(() -> centre() == HOME, 10000));
    }

    @Test
    public void trackChosenInBrowserIsDrawnMatchedAndRemovable() throws Exception {
        openMap();
        loadFromBrowser("Wandern", "Sieben-Berge-Runde");
        // 101 is the id this test expects for the first track, and 201 below is the id for the
        // second.
        assertTrue(tracks.isCurrent(101));
        // Shown: the map is centred on the track's start, drawn in the track colour.
        assertTrue(host.runUntil(() -> centre() == TRACK, 10000));
        ProgressButton progress = map.findViewById(IdRes.progress);
        TextView direction = map.findViewById(IdRes.progressDir);
        // The progress bar appears once the track is matched; with the host's position not on the
        // track, it reads Off track.
        assertTrue(host.runUntil(() -> progress.isDisplayed() && "Off track".equals(((TextView) map.findViewById(IdRes.progressLen)).getText().toString()), 10000));
        assertEquals("Forward", direction.getText().toString());
        // The first child of the progress button switches the direction of travel along the track.
        progress.getChildAt(0).performClick();
        assertEquals("Backward", direction.getText().toString());

        menu(IdRes.profile);
        assertEquals("Sieben-Berge-Runde", await(TrackInfoActivity.class).getTitle().toString());
        host.current().finish();
        await(MapActivity.class);
        // Unloading asks first; only the positive answer clears the track, hides the progress bar
        // and removes the track colour from the centre.
        menu(IdRes.trackUnload);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(tracks.isLoaded());
        assertFalse(progress.isDisplayed());
        assertTrue(host.runUntil(() -> centre() != TRACK, 10000));
    }

    @Test
    public void anotherTrackReplacesTheLoadedOneOnlyWhenTheUserSaysYes() throws Exception {
        openMap();
        loadFromBrowser("Wandern", "Sieben-Berge-Runde");
        loadFromBrowser("Radfahren", "Leine-Radweg Alfeld - Elze");
        // A second load while a track is loaded asks before it replaces anything: no keeps track
        // 101, and a second try answered with yes makes 201 current.
        assertEquals("Replace the loaded track with this one?", shadowOf(dialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(tracks.isCurrent(101));
        loadFromBrowser("Radfahren", "Leine-Radweg Alfeld - Elze");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(tracks.isCurrent(201));
        assertTrue(host.runUntil(() -> centre() == TRACK, 10000));
    }

    @Test
    public void audioPointChosenInSearchPlays() throws Exception {
        openMap();
        search("By name", FindNameActivity.class, "Hörstation");
        await(MapActivity.class);
        // The first result for the audio point returns to the map and starts playback, which the
        // download manager reports.
        assertTrue(AppRegistry.getAppFacade().getDownloadManager().isPlaying());
    }
}
