/*
 * Tests the four search screens and the POI info screen against the bundled map, with no GPS fix.
 * Each test builds a screen with Robolectric's ActivityController, types into it and presses
 * search. It takes the next toast as the sign that results are in, then reads each row as name |
 * info | distance. Tapping a result opens an action dialog, whose choices either finish the search
 * screen with a result or open the info screen. The info screen is built by hand from the started
 * intent, and its result is fed back through receiveResult. Reopening a screen checks which query,
 * radius and category it keeps.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.resources.IdRes;
import de.valrovik.host.StartApp;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.searchinfo.HtmlTagHandler;
import de.valrovik.lib.track.TrackEntryBundles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The search screens over the bundled map, seen from "Marktplatz Hildesheim" (no GPS fix). */
@RunWith(RobolectricTestRunner.class)
public class SearchScreensTest {

    private final StartApp host = new StartApp();
    private ActivityController<? extends Activity> screen;
    /**
     * The intent the search screen started for the info screen; handBack needs it to route the
     * info screen's result back.
     */
    private Intent infoIntent;

    @Before
    public void startApp() throws Exception {
        // No GPS fix: distances count from the region's start position.
        host.gps = null;
        host.launch(MapActivity.class);
    }

    private Activity open(Class<? extends Activity> type) {
        // setup runs the screen through create, start and resume and makes it visible, so its
        // views can be clicked at once.
        screen = Robolectric.buildActivity(type).setup();
        return screen.get();
    }

    private void reopen(Class<? extends Activity> type) {
        // Finishing and then pausing, stopping and destroying runs the whole teardown, so the next
        // instance must restore its query and choices from what the screen stored.
        screen.get().finish();
        screen.pause().stop().destroy();
        open(type);
    }

    private <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    private void choose(int spinnerId, String label) throws Exception {
        Spinner spinner = view(spinnerId);
        // Every entry is compared, so with duplicate labels the last match wins.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(entry(spinner, i))) {
                spinner.setSelection(i);
            }
        }
        // The condition is never true; the call just lets 50 ms of the host's loop run, so the
        // selection is delivered before it is read back.
        host.runUntil(() -> false, 50);
        assertEquals(label, entry(spinner, spinner.getSelectedItemPosition()));
    }

    private static String entry(Spinner spinner, int i) {
        // Labels may contain hair spaces (U+200A), so these become plain spaces before comparing.
        return ((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString().replace('\u200a', ' ');
    }

    /** Types the query (null: none), presses search, waits for the toast; the list's rows. */
    private List<String> search(String query) throws Exception {
        if (query != null) {
            ((TextView) view(IdRes.searchString)).setText(query);
        }
        // The toast count taken before the click lets the wait tell the search's own toast from
        // earlier ones.
        int toasts = ShadowToast.shownToastCount();
        view(IdRes.search).performClick();
        assertTrue(host.runUntil(() -> ShadowToast.shownToastCount() > toasts, 10000));
        ListView list = view(IdRes.resultList);
        List<String> rows = new ArrayList<>();
        // A missing adapter counts as no rows and gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, IdRes.resultName) + " | " + text(row, IdRes.resultInfo) + " | " + text(row, IdRes.resultDist));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString().replace('\u200a', ' ');
    }

    /** Taps the row that names name; the action dialog's items, if it opens. */
    private List<String> tap(String name) {
        ListView list = view(IdRes.resultList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list), IdRes.resultName).equals(name)) {
                // Every row with that name is clicked, not just the first.
                list.performItemClick(null, i, i);
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        // An empty list means no dialog is showing, including the case where the latest dialog,
        // from an earlier tap, is already closed.
        for (CharSequence item : dialog == null || !dialog.isShowing() ? new CharSequence[0] : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    private void pick(String action) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(action));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void findCityListsTownsByNameAndKeepsQuery() throws Exception {
        open(FindCityActivity.class);
        // These rows come in name order, not distance order (21.0, 25.2, 14.1 km).
        assertEquals(Arrays.asList("Alfeld (Leine) | Place | 21.0 km SW", "Freden (Leine) | Place | 25.2 km S",
                "Gronau (Leine) | Place | 14.1 km SW"), search("leine"));
        assertEquals("3 results found", toast());
        ListView list = view(IdRes.resultList);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(IdRes.resultDir).getVisibility());
        // The query survives closing and reopening the screen.
        reopen(FindCityActivity.class);
        assertEquals("leine", ((TextView) view(IdRes.searchString)).getText().toString());
    }

    @Test
    public void emptyQueryListsEverything() throws Exception {
        open(FindTrackCourseActivity.class);
        // An empty query matches every track course, three in this map.
        assertEquals(3, search("").size());
        assertEquals("3 results found", toast());
    }

    @Test
    public void findNameSearchesWithinRadiusAndKeepsIt() throws Exception {
        open(FindNameActivity.class);
        // With the default radius nothing matching lies close enough. Widening it to 30 km gives
        // five hits in distance order, from 14.1 to 21.0 km.
        assertTrue(search("alfeld").isEmpty());
        assertEquals("Nothing found", toast());
        choose(IdRes.radiusList, "30 km");
        assertEquals(Arrays.asList("Leine-Radweg Alfeld - Elze | Track | 14.1 km SW", "Museum Alfeld | Museum | 20.8 km SW",
                "Altes Rathaus Alfeld | Listed building | 20.9 km SW", "Hörstation Marktplatz Alfeld | Audio point | 20.9 km SW",
                "Alfeld (Leine) | Place | 21.0 km SW"), search("alfeld"));
        reopen(FindNameActivity.class);
        assertEquals("alfeld", ((TextView) view(IdRes.searchString)).getText().toString());
        // The chosen radius is kept too, read back from the spinner's selected entry.
        assertEquals("30 km", entry(view(IdRes.radiusList), ((Spinner) view(IdRes.radiusList)).getSelectedItemPosition()));
    }

    @Test
    public void findCategoryListsCategoryWithinRadiusAndKeepsIt() throws Exception {
        open(FindCategoryActivity.class);
        Spinner categories = view(IdRes.searchList);
        List<String> labels = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < categories.getCount(); i++) {
            labels.add(entry(categories, i));
            TextView view = (TextView) categories.getAdapter().getView(i, null, categories);
            Bitmap icon = ((BitmapDrawable) view.getCompoundDrawables()[0]).getBitmap();
            // Samples the centre pixel of each icon. Only the first four categories are checked;
            // the Track entry's icon is not.
            icons.add(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        }
        assertEquals(Arrays.asList("Accommodation", "Food & drink", "Nature & views", "Sights", "Track"), labels);
        // Each category shows its icon from the map, in its colour.
        assertEquals(Arrays.asList(0xFF1565C0, 0xFFEF6C00, 0xFF2E7D32, 0xFFC62828), icons.subList(0, 4));
        // Radius and category are chosen before a search with no typed query, and the 15 km radius
        // keeps only the one sight, at 14.1 km.
        choose(IdRes.radiusList, "15 km");
        choose(IdRes.searchList, "Sights");
        assertEquals(Arrays.asList("St.-Matthäi-Kirche Gronau | Church | 14.1 km SW"), search(null));
        assertEquals("1 result found", toast());
        choose(IdRes.searchList, "Track");
        assertEquals(Arrays.asList("Leine-Radweg Alfeld - Elze | Track | 14.1 km SW"), search(null));
        reopen(FindCategoryActivity.class);
        // The selected category is kept on reopening.
        assertEquals("Track", entry(view(IdRes.searchList), ((Spinner) view(IdRes.searchList)).getSelectedItemPosition()));
    }

    @Test
    public void findTrackCourseListsTracksNearestFirst() throws Exception {
        open(FindTrackCourseActivity.class);
        // Track results come nearest first: 20.7 km before 24.9 km.
        assertEquals(Arrays.asList("Sieben-Berge-Runde | Track | 20.7 km SW", "Humboldtsee-Rundweg | Track | 24.9 km SW"),
                search("rundweg"));
    }

    private ShadowActivity searchName(String query) throws Exception {
        open(FindNameActivity.class);
        choose(IdRes.radiusList, "30 km");
        // The query stays in the screen, and the shadow gives access to the result the screen sets
        // and to the activities it starts.
        search(query);
        return shadowOf(screen.get());
    }

    @Test
    public void trackResultFinishesWithTheTrackToLoad() throws Exception {
        ShadowActivity shown = searchName("alfeld");
        assertEquals(Arrays.asList("Show details", "Load track"), tap("Leine-Radweg Alfeld - Elze"));
        pick("Load track");
        // Load track finishes the search screen with result code 4 and an intent whose bundle
        // extra is keyed by the intent's own action and holds the track entry.
        assertEquals(4, shown.getResultCode());
        Intent load = shown.getResultIntent();
        assertEquals("Leine-Radweg Alfeld - Elze", TrackEntryBundles.readEntry(load.getBundleExtra(load.getAction())).getName());
    }

    /** Finds name, opens its info screen and waits for its text. */
    private POIInfoActivity info(String name) throws Exception {
        ShadowActivity shown = searchName(name);
        tap(name);
        pick("Show details");
        // Robolectric only records the started activity, so the info screen is built by hand from
        // the recorded intent.
        infoIntent = shown.getNextStartedActivityForResult().intent;
        POIInfoActivity info = Robolectric.buildActivity(POIInfoActivity.class, infoIntent).setup().get();
        TextView text = info.findViewById(IdRes.poiInfo);
        // The description loads asynchronously; the wait ends once any text is shown.
        assertTrue(host.runUntil(() -> text.getText().length() > 0, 10000));
        return info;
    }

    /** The info screen's result handed back to the search screen; the search screen's result. */
    private ShadowActivity handBack(POIInfoActivity info) {
        assertTrue(info.isFinishing());
        // Delivers the info screen's result code and intent to the search screen as if the info
        // screen had returned, after which the search screen must finish too.
        shadowOf(screen.get()).receiveResult(infoIntent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(screen.get().isFinishing());
        return shadowOf(screen.get());
    }

    @Test
    public void listItemOutsideAListOnlyStartsANewLine() {
        // An li tag with no list around it only breaks the line and adds no bullet; trim removes
        // any surrounding whitespace the handler adds.
        CharSequence text = LocaleHelper.fromHtml("Open daily<li>closed on Sundays</li>", null, new HtmlTagHandler(null));
        assertEquals("Open daily\nclosed on Sundays", text.toString().trim());
    }

    @Test
    public void poiInfoShowsDescriptionAndReturnsResults() throws Exception {
        POIInfoActivity info = info("Fagus-Werk");
        TextView text = info.findViewById(IdRes.poiInfo);
        assertEquals("Fagus-Werk\n\nListed building\n\nShoe-last factory built by Walter Gropius from 1911, cradle of modern architecture"
                + " and a UNESCO World Heritage Site since 2011.\n\nwww.fagus-werk.com\n20.6 km SW", text.getText().toString().trim().replace('\u200a', ' '));
        Menu menu = shadowOf(info).getOptionsMenu();
        assertTrue(menu.findItem(IdRes.actionShowInMap).isVisible() && menu.findItem(IdRes.actionSetHomePos).isVisible());
        shadowOf(info).clickMenuItem(IdRes.actionShowInMap);
        // Each info action gives its own result code on the search screen. Show in map gives 2 and
        // also moves the current position to the place; set home gives 3.
        assertEquals(2, handBack(info).getResultCode());
        assertEquals(51.98857, AppRegistry.getAppFacade().getSensorController().getCurrentPosition().getLatitude(), 1e-6);

        info = info("Fagus-Werk");
        shadowOf(info).clickMenuItem(IdRes.actionSetHomePos);
        assertEquals(3, handBack(info).getResultCode());

        info = info("Fagus-Werk");
        // Tapping the link finishes the info screen with an ACTION_VIEW intent. The search screen
        // then finishes with code 1 and passes that intent on, and the shown text gains an http
        // scheme.
        touchLink(info.findViewById(IdRes.poiInfo), "www.fagus-werk.com");
        Intent view = handBack(info).getResultIntent();
        assertEquals(1, shadowOf(screen.get()).getResultCode());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://www.fagus-werk.com"), view.getData());
    }

    /** Taps the link showing text in the info text, as a finger would. */
    private static void touchLink(TextView text, String shown) {
        // One character past the start of the link, so the offset lies inside the link span rather
        // than on its edge.
        int at = text.getText().toString().indexOf(shown) + 1;
        float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(at);
        // Two pixels above the baseline puts the touch on the glyphs of that line rather than on
        // the boundary to the next one.
        float y = text.getTotalPaddingTop() + text.getLayout().getLineBaseline(text.getLayout().getLineForOffset(at)) - 2;
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same spot, 50 ms apart, form a tap.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
