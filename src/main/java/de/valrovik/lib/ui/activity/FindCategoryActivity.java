/*
 * Lets the user pick a category from a spinner and run a radius search for it. loadCategories
 * builds a name-sorted array from the dataset's localized category names, adding a track entry
 * when track search is on. onCreate hands that array to a CategoryAdapter that draws each row with
 * its icon. The spinner position doubles as the index into categories, and selectedIndex and
 * selectedCategoryId track it. loadPreferences restores the selection from the saved category
 * name, savePreferences writes the name back, and startSearch passes the selected id with the base
 * class's position and radius to the search engine.
 */
package de.valrovik.lib.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.StringIds;
import de.valrovik.lib.DatasetInfo;
import de.valrovik.lib.HttpClient;
import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.PrefKeys;

import java.util.Arrays;

/**
 * Activity to search for POIs and tracks by category.
 */
public class FindCategoryActivity extends RadiusSearchActivity {

    /**
     * Looked up by id on each call rather than kept in a field.
     */
    private Spinner getSearchSpinner() {
        return findViewById(IdRes.searchList);
    }

    /**
     * Sorted by name at the end of loadCategories, so an index here equals the spinner position
     * the adapter shows; null until loadCategories runs in onCreate.
     */
    private CategoryItem categories[];

    /**
     * Pairs a category id with its display name and optional icon; the icon is null when the HTTP
     * client has none for that id.
     */
    private class CategoryItem implements Comparable<CategoryItem> {
        private final String name;
        private final int id;
        private final Bitmap icon;

        public CategoryItem(int id, String name, Bitmap icon) {
            this.id=id;
            this.name = name;
            this.icon = icon;
        }

        /**
         * Orders by display name only, using the case-sensitive String.compareTo, so Arrays.sort
         * puts "Zoo" before "bar" and ignores ids.
         */
        @Override
        public int compareTo(CategoryItem o) {
            return name.compareTo(o.name);
        }

        public Bitmap getIcon() {
            return icon;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Uses the stock spinner layouts but overwrites each row's text and left icon, since
     * CategoryItem has no toString for ArrayAdapter to show.
     */
    private class CategoryAdapter extends ArrayAdapter<CategoryItem> {
        private final CategoryItem items[];
        private final int iconPadding;

        public CategoryAdapter(Context context, CategoryItem[] items) {
            super(context, android.R.layout.simple_spinner_item, items);
            this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Determine pixel density to build padding from a "dp" dimension
            final float scale = context.getResources().getDisplayMetrics().density;
            this.items=items;
            // Converts 4 dp to pixels, rounded to nearest: at density 2.625, 4 times 2.625 is
            // 10.5, and adding 0.5 before the cast gives 11.
            iconPadding=(int)((4f*scale)+0.5);
        }

        /**
         * Only TextView rows are changed; any other view is returned as is. Only the left compound
         * drawable is replaced; top, right and bottom are kept as the layout set them.
         */
        private View decorateView(View view, int position) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(items[position].getName());
                textView.setGravity(Gravity.CENTER_VERTICAL);
                Bitmap ic=items[position].getIcon();
                if(ic!=null) {
                    // Creating the drawable with the app resources lets it scale for the display
                    // density.
                    Drawable icon = new BitmapDrawable(getContext().getResources(), ic);
                    Drawable drawables[]=textView.getCompoundDrawables();
                    textView.setCompoundDrawablesWithIntrinsicBounds(icon,drawables[1],drawables[2],drawables[3]);
                    textView.setCompoundDrawablePadding(iconPadding);
                } else {
                    // A recycled row drops the icon of the category it showed before.
                    Drawable drawables[]=textView.getCompoundDrawables();
                    textView.setCompoundDrawablesWithIntrinsicBounds(null,drawables[1],drawables[2],drawables[3]);
                }
            }
            return view;
        }

        /**
         * Both the dropdown rows and the closed spinner go through decorateView, so the selected
         * item also shows its icon.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            return decorateView(view, position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            return decorateView(view, position);
        }
    }

    /**
     * Reads the localized names as a SparseArray keyed by category id and fetches an icon only
     * when the client reports one for that id. When track search is enabled, it appends a track
     * entry with id Integer.MAX_VALUE and a bundled icon. With 3 dataset categories and tracks on,
     * the array holds 4 items, the track one at index 3 until the sort moves it by name.
     */
    private void loadCategories() {
        SparseArray<String> dsCats = DatasetInfo.getCategoryNames(LocaleHelper.getLocale(getResources()));
        int sz=dsCats.size();
        int addSz=0;
        if(getAppFacade().getSearchEngine().isTracksEnabled()) {
            addSz++;
        }
        categories=new CategoryItem[sz+addSz];
        HttpClient httpClient=getAppFacade().getHttpClient();
        for(int idx=0;idx<sz;++idx) {
            final int catId=dsCats.keyAt(idx);
            final String catName=dsCats.valueAt(idx);
            Bitmap ic=null;
            if(httpClient.hasIcon(catId)) {
                //Obtain icon from catalogue
                ic=httpClient.getIcon(catId);
            }
            categories[idx]=new CategoryItem(catId,catName,ic);
        }
        if(addSz!=0) {
            //Add track items
            categories[sz] = new CategoryItem(Integer.MAX_VALUE,getString(StringIds.searchResultTrack),
                    BitmapFactory.decodeResource(getResources(), DrawableRes.ic_track));
        }
        // After this sort, array index and spinner position follow name order, so the loop index
        // above is not a valid position.
        Arrays.sort(categories);
    }

    /**
     * -1 means the spinner has no selection; savePreferences then writes no category, and
     * selectedCategoryId is -1 in the same case.
     */
    private int selectedIndex=-1;
    private int selectedCategoryId=-1;

    @Override
    protected boolean startSearch() {
        return getAppFacade().getSearchEngine().searchCategory(getPosition(),selectedCategoryId, getRadiusMeters());
    }

    /**
     * Scans for the saved name from the end down to index 1; index 0 is never compared. It is
     * therefore both the match for the first category and the fallback when no name matches, such
     * as an empty saved value. Because the array is indexed directly, categories must already be
     * built.
     */
    @Override
    protected void loadPreferences(SharedPreferences pref) {
        super.loadPreferences(pref);
        String catName=pref.getString(PrefKeys.getCategoryKey(), "");
        int idx=categories.length-1;
        while (idx>0 && !categories[idx].getName().equals(catName)) {
            --idx;
        }
        selectedIndex=idx;
        selectedCategoryId=categories[selectedIndex].getId();
        getSearchSpinner().setSelection(selectedIndex);
    }

    /**
     * Returns true when a category is selected so its name is committed; otherwise it returns what
     * the base class decided.
     */
    @Override
    protected boolean savePreferences(SharedPreferences.Editor prefEdit) {
        boolean doCommit=super.savePreferences(prefEdit);
        if(selectedIndex>=0) {
            prefEdit.putString(PrefKeys.getCategoryKey(),categories[selectedIndex].getName());
            doCommit=true;
        }
        return doCommit;
    }

    /**
     * loadCategories must run before the adapter is built, because the adapter keeps the same
     * array. The free-text field is hidden because this search takes a category, not a query.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadCategories();
        hideView(IdRes.searchString);
        final Spinner spinner = getSearchSpinner();
        spinner.setAdapter(new CategoryAdapter(this,categories));
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * ArrayAdapter reports an item's position as its id, so id indexes categories directly. A
     * choice in this spinner is what enables the search button.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if(adapterView.getId()==IdRes.searchList) {
            selectedIndex=(int) id;
            selectedCategoryId = categories[selectedIndex].getId();
            findViewById(IdRes.search).setEnabled(true);
        } else {
            //Other lists are handled by the base class
            super.onItemSelected(adapterView,view,position,id);
        }
    }

    /**
     * Clearing the selection disables search and resets both fields to -1, so savePreferences
     * leaves the previously stored name untouched.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        if(adapterView.getId()==IdRes.searchList) {
            findViewById(IdRes.search).setEnabled(false);
            selectedIndex=-1;
            selectedCategoryId=-1;
        } else {
            //Other lists are handled by the base class
            super.onNothingSelected(adapterView);
        }
    }
}
