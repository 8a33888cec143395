/*
 * Checks that the info screen, opened after the host has launched the map, lists the app's
 * version, the bundled map file and its licence lines. It lays the list out, gathers the text of
 * every shown TextView, and asserts on that flat list of strings.
 */
package de.valrovik.lib.ui.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.IdRes;
import de.valrovik.host.StartApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private final StartApp host = new StartApp();

    /**
     * Walks the view tree depth first and adds the text of each shown TextView. For a view that is
     * not a group, the loop condition fails at once.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void showsVersionDatasetAndLicences() throws Exception {
        host.launch(MapActivity.class);
        InfoActivity info = Robolectric.setupActivity(InfoActivity.class);
        ListView list = info.findViewById(IdRes.list);
        // A ListView only creates child views for rows that fit, so an exact 480 by 20000 px
        // measure and layout makes every row exist before the texts are collected.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        List<String> texts = new ArrayList<>();
        collect(list, texts);

        // The installed app's version; as it is no debuggable build, a release shows no branch,
        // build time or map version.
        assertTrue(texts.contains(info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName));
        assertFalse(texts.contains(info.getString(app.resources.StringIds.labelBranch)) || texts.contains("2024.06.1"));
        assertTrue(texts.contains("LeineBergland.map.zip"));
        assertTrue(texts.contains("OpenStreetMap Map data (c) OpenStreetMap contributors, ODbL 1.0"));
        assertTrue(texts.contains(info.getString(app.resources.StringIds.titleSpecialContent)));
    }
}
