/*
 * Adds a radius choice to the search screen. A spinner lists fixed kilometer values, and its
 * selection is kept in selectedRadius and exposed to subclasses in meters. The last chosen radius
 * is restored from and saved to shared preferences through the base class hooks. Results are
 * sorted by distance from the captured position before the base class refreshes the list.
 */
package de.valrovik.lib.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.resources.IdRes;

import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.DistanceFormatter;

import java.util.Arrays;

public abstract class RadiusSearchActivity extends BaseSearchActivity
{
    /**
     * Kilometers in ascending order; loadPreferences depends on this order to map a stored value
     * to a spinner index.
     */
    private static final Integer[] RADIUS_OPTIONS = { 1, 2, 3, 5, 10, 15, 20, 30, 50 };

    /**
     * -1 means no radius is selected; savePreferences then writes nothing and getRadiusMeters
     * gives -1000.
     */
    private int selectedRadius = -1;

    private Spinner getRadiusSpinner()
    {
        return findViewById(IdRes.radiusList);
    }

    @Override
    protected void loadPreferences(SharedPreferences prefs)
    {
        // Picks the first option at least as large as the stored value, falling back to the last
        // option. Example: a stored 4 gives index 3 (5 km), a missing key (-1) gives index 0 (1
        // km), and 80 gives index 8 (50 km).
        int radius = prefs.getInt(PrefKeys.searchRadiusKey(), -1);
        int i=0;

        for (;i<RADIUS_OPTIONS.length-1;i++)
        {
            if (RADIUS_OPTIONS[i] >= radius)
            {
                break;
            }
        }
        Spinner radiusList = getRadiusSpinner();
        radiusList.setSelection(i);
    }

    @Override
    protected boolean savePreferences(SharedPreferences.Editor edit)
    {
        if (selectedRadius > 0)
        {
            edit.putInt(PrefKeys.searchRadiusKey(), selectedRadius);
            return true;
        }
        return false;
    }

    @Override
    protected void showResults(SearchResult[] results)
    {
        // Sorts the given array in place with a distance comparator built from the position taken
        // in onCreate.
        Arrays.sort(results, new SearchResult.DistanceComparator(getPosition()));
    }

    /**
     * Example: a selection of 5 km gives 5000.
     */
    protected int getRadiusMeters()
    {
        return selectedRadius*1000;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Spinner radiusList = getRadiusSpinner();
        radiusList.setAdapter(new RadiusAdapter(this, RADIUS_OPTIONS));
        // The activity itself handles selection and tells spinner events apart by view id in
        // onItemSelected.
        radiusList.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        if (parent.getId() == IdRes.radiusList)
        {
            // ArrayAdapter uses the position as item id, so the id indexes RADIUS_OPTIONS
            // directly.
            selectedRadius = RADIUS_OPTIONS[(int)id];
        }
        else
        {
            super.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        if (parent.getId() == IdRes.radiusList)
        {
            selectedRadius = -1;
        }
        else
        {
            super.onNothingSelected(parent);
        }
    }

    private class RadiusAdapter extends ArrayAdapter<Integer>
    {
        private final Integer[] values;

        public RadiusAdapter(Context ctx, Integer[] values)
        {
            super(ctx, android.R.layout.simple_spinner_item, values);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.values = values;
        }

        /**
         * Replaces the default toString text with a localized kilometer label; rows that are not
         * TextViews are returned unchanged.
         */
        private View bindRadiusText(View view, int position)
        {
            if (view instanceof TextView)
            {
                final String radiusText = DistanceFormatter.formatKilometers(values[position], view.getContext());
                ((TextView) view).setText(radiusText);
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getDropDownView(position, convertView, parent);
            return bindRadiusText(view, position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            return bindRadiusText(view, position);
        }
    }
}
