/*
 * Opens the map screen first, then the track browser, and reads its list through fresh row views
 * built by the adapter rather than through the list's children. rows, tap and openInfo find rows
 * by their shown title, so the tests name the tracks of the bundled map directly. openInfo moves
 * from the browser to the info screen by hand, using the intent the browser recorded.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.IdRes;
import de.valrovik.host.StartApp;
import de.valrovik.lib.app.AppRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The track screens on the bundled map: browse its folders, read a track's info, load it. */
@RunWith(RobolectricTestRunner.class)
public class TrackBrowseActivityTest {

    private final StartApp host = new StartApp();
    private TrackBrowseActivity browse;
    private ListView list;

    @Before
    public void openTracks() throws Exception {
        // The map screen comes first so that the app has its dataset and track manager before the
        // browser starts.
        host.launch(MapActivity.class);
        browse = Robolectric.buildActivity(TrackBrowseActivity.class).setup().get();
        list = browse.findViewById(IdRes.trackSel);
    }

    private View row(int position) {
        // Passing null as the recycled view makes the adapter inflate and bind a new row on each
        // call.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // A hidden view counts as empty text, so a row's title is whichever of its two name views
        // is visible.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The titles of the rows as shown. */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(row(i), IdRes.pathName) + text(row(i), IdRes.pathNameCentered));
        }
        return titles;
    }

    private void tap(String title) {
        // The title must be among the shown rows; its position serves as both the clicked position
        // and the id.
        int position = rows().indexOf(title);
        list.performItemClick(row(position), position, position);
    }

    /** Taps the track in the hiking folder and starts its info screen as the system would. */
    private TrackInfoActivity openInfo() throws Exception {
        tap("Wandern");
        tap("Sieben-Berge-Runde");
        // The browser starts the info screen for a result with request code 1, and Robolectric
        // records the intent instead of starting it.
        ShadowActivity.IntentForResult started = shadowOf(browse).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        TrackInfoActivity info = Robolectric.buildActivity(TrackInfoActivity.class, started.intent).setup().get();
        // The info text becomes visible only once the track's details are ready, so the test waits
        // for it.
        assertTrue(host.runUntil(() -> info.findViewById(IdRes.trackInfo).getVisibility() == View.VISIBLE, 20000));
        return info;
    }

    @Test
    public void browsesIntoFolderAndBack() {
        assertEquals(List.of("Radfahren", "Wandern"), rows());
        tap("Wandern");
        assertEquals(List.of("Up one folder", "Humboldtsee-Rundweg", "Sieben-Berge-Runde"), rows());
        // Position 2 is the third row, Sieben-Berge-Runde, after Up one folder and
        // Humboldtsee-Rundweg.
        View track = row(2);
        // Number and unit are separated by a hair space, U+200A.
        assertEquals("Length 9.63\u200akm", text(track, IdRes.length));
        assertEquals("Ascent 295\u200am", text(track, IdRes.altGain));
        assertTrue(((ImageView) track.findViewById(IdRes.icon)).getDrawable() instanceof BitmapDrawable);
        tap("Up one folder");
        assertEquals(List.of("Radfahren", "Wandern"), rows());
        tap("Radfahren");
        assertEquals(List.of("Up one folder", "Leine-Radweg Alfeld - Elze"), rows());
        // Back inside a folder returns to its parent; the second back, at the top, finishes the
        // activity.
        browse.onBackPressed();
        assertEquals(List.of("Radfahren", "Wandern"), rows());
        browse.onBackPressed();
        assertTrue(browse.isFinishing());
        // The browser outlives the screen, which lets go of it.
        AppRegistry.getAppFacade().getTrackManager().getBrowser().setListener(null);
    }

    @Test
    public void infoShowsDescriptionPictureAndProfile() throws Exception {
        TrackInfoActivity info = openInfo();
        assertEquals("Sieben-Berge-Runde", info.getTitle().toString());
        Spanned text = (Spanned) ((TextView) info.findViewById(IdRes.trackInfo)).getText();
        assertTrue(text.toString().startsWith("Loop from Alfeld station up the Sieben Berge"));
        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        // The first span is the elevation profile and the second a picture named in the
        // description, in text order.
        assertEquals(List.of("ep:m", "pic:hills.png"), List.of(images[0].getSource(), images[1].getSource()));
        // The profile: a plot with its line drawn in the profile colour along it.
        Bitmap profile = ((BitmapDrawable) images[0].getDrawable()).getBitmap();
        int line = info.getColor(android.R.color.holo_blue_dark), drawn = 0;
        for (int x = 0; x < profile.getWidth(); x++) {
            for (int y = 0; y < profile.getHeight(); y++) {
                // Counts only pixels exactly equal to the line colour.
                drawn += profile.getPixel(x, y) == line ? 1 : 0;
            }
        }
        // Both limits of 200 ensure the profile is an actual plot and not an empty or tiny bitmap.
        assertTrue(profile.getWidth() > 200 && drawn > 200);
        // The whole profile fits the text column.
        assertTrue(profile.getWidth() <= info.findViewById(IdRes.trackInfo).getWidth());
        assertEquals(View.VISIBLE, info.findViewById(IdRes.load).getVisibility());
    }
}
