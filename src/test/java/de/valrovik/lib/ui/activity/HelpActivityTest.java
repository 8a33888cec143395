/*
 * Robolectric tests of HelpActivity: it is started after the map, its TreeView is laid out in a
 * tall fixed frame so each row has a child view, and rows are read and tapped by their text. The
 * tests check that the chapters follow the raw help file, that sections open and close, that a
 * phone link finishes with a dial result, and that open chapters survive a parcelled saved state.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.IntegerRes;
import de.valrovik.host.StartApp;
import de.valrovik.lib.searchinfo.ContactLinkSpan;
import de.valrovik.lib.ui.TreeView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private final StartApp host = new StartApp();
    private ActivityController<HelpActivity> help;

    /** Starts the app as the launcher does, then the help screen. */
    private void startHelp() throws Exception {
        host.launch(MapActivity.class);
        startHelp(null);
    }

    private void startHelp(Bundle saved) {
        // setup runs the whole start sequence; setup(saved) hands the restored bundle to it.
        help = Robolectric.buildActivity(HelpActivity.class);
        if (saved == null) {
            help.setup();
        } else {
            help.setup(saved);
        }
    }

    private TreeView tree() {
        TreeView tree = help.get().findViewById(IdRes.helpContent);
        // 480 by 20000 pixels, so every row is laid out; getChildAt only reaches rows that have a
        // view.
        tree.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        tree.layout(0, 0, 480, 20000);
        return tree;
    }

    private TextView row(int position) {
        // The child index equals the row position because the list is laid out from its top.
        return tree().getChildAt(position).findViewById(IdRes.text);
    }

    /** The texts of the rows shown. */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tree().getChildCount(); i++) {
            texts.add(row(i).getText().toString());
        }
        return texts;
    }

    private void tap(String title) {
        // The first row with this text is taken.
        int position = rows().indexOf(title);
        assertTrue(title, position >= 0);
        shadowOf(tree()).performItemClick(position);
    }

    private List<String> chaptersOfRawFile() throws Exception {
        List<String> chapters = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                help.get().getResources().openRawResource(IntegerRes.help), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // A chapter line starts with "@ "; its title follows that two-character prefix.
                if (line.startsWith("@ ")) {
                    chapters.add(line.substring(2));
                }
            }
        }
        return chapters;
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void chaptersOpenSectionsAndLinkDials() throws Exception {
        startHelp();
        // At start only the chapters are shown, in the order of the file.
        assertEquals(chaptersOfRawFile(), rows());

        tap("Help and information");
        assertTrue(rows().contains("Information"));
        tap("Information");
        // A section's text is the row right after its title.
        int content = rows().indexOf("Information") + 1;
        int open = rows().size();
        assertTrue(rows().get(content).startsWith("The information screen shows"));
        tap("Information");
        // Closing removes exactly the one text row.
        assertEquals(open - 1, rows().size());
        // Opened again so the text row exists for the link tap.
        tap("Information");

        TextView text = row(content);
        Spanned spanned = (Spanned) text.getText();
        ContactLinkSpan phone = null;
        // If there are several phone links, the last one is kept.
        for (ContactLinkSpan link : spanned.getSpans(0, spanned.length(), ContactLinkSpan.class)) {
            if (link.getType() == ContactLinkSpan.LinkType.PHONE) {
                phone = link;
            }
        }
        int start = spanned.getSpanStart(phone);
        Layout layout = text.getLayout();
        // Two characters into the link, so the touch lands inside the span and not on its edge.
        int line = layout.getLineForOffset(start + 2);
        // Layout positions are relative to the text area, so the padding is added to get view
        // coordinates.
        float x = layout.getPrimaryHorizontal(start + 2) + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        // Down and up at one point make a tap.
        touch(text, MotionEvent.ACTION_DOWN, x, y);
        touch(text, MotionEvent.ACTION_UP, x, y);

        assertTrue(help.get().isFinishing());
        assertEquals(1, shadowOf(help.get()).getResultCode());
        Intent result = shadowOf(help.get()).getResultIntent();
        assertEquals(Intent.ACTION_DIAL, result.getAction());
        assertEquals("tel", result.getData().getScheme());
        // The dial data is the link's own uri.
        assertEquals(phone.getUri(), result.getData());
    }

    @Test
    public void featureSectionsShowAndOpenChaptersSurviveParcelledState() throws Exception {
        startHelp();
        tap("The map");
        tap("Searching");
        List<String> shown = rows();
        assertTrue(shown.contains("Home position"));
        assertTrue(shown.contains("Search by track course"));

        Bundle saved = new Bundle();
        help.saveInstanceState(saved);
        // Writing the bundle to a Parcel and reading it back copies it as the system does across a
        // process death; a bundle kept in memory would skip that step.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // The activity's class loader lets the unparcelling find the app's own classes in the
        // bundle.
        Bundle restored = parcel.readBundle(HelpActivity.class.getClassLoader());
        parcel.recycle();
        // The first instance is torn down before the new one is built.
        help.pause().stop().destroy();

        startHelp(restored);
        assertEquals(shown, rows());
    }
}
