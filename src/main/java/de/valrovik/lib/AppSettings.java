package de.valrovik.lib;

import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * App-wide settings that are not plain preferences: the POI selection over the dataset's POI
 * categories and types, and the length unit of the current locale.
 * <p/>
 * A POI selection state is 1 (shown), 0 (hidden) or 2 (partly shown, for categories and the root).
 * The root state is stored under the POI preference's key, a category's and a type's under the
 * category and type key prefixes followed by the dataset's key. An entry without a stored state
 * takes the state of its parent, or the default state where the parent is partly shown.
 */
public class AppSettings {

    public interface Listener {
        void refreshDisplayOptions();
    }

    public interface PoiVisitor {
        void onRoot(String allKeywords, int defState);

        void onCategory(int id, String label, String keywords, int defState);

        void onPoi(int uid, String label, String keywords, int defState);
    }

    /**
     * Changed selection states; the keywords of an entry are the preference key it is stored under.
     */
    public static class Selection {
        private final List<String> keywords;
        private final List<Integer> states;

        public Selection(int capacity) {
            keywords = new ArrayList<>(capacity);
            states = new ArrayList<>(capacity);
        }

        public void add(int id, String keywords, int state) {
            this.keywords.add(keywords);
            this.states.add(state);
        }
    }

    /** Countries that measure lengths in miles. */
    private static final List<String> MILE_COUNTRIES = Arrays.asList("US", "GB", "LR", "MM");

    private static final AppSettings instance = new AppSettings();

    private final List<Listener> listeners = new ArrayList<>();
    private boolean kmLengths = true;

    public static AppSettings getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isKmLengths() {
        return kmLengths;
    }

    /**
     * Takes the length unit of the current locale; the listeners refresh their display when it
     * changes.
     */
    public void applyLocale(SharedPreferences prefs) {
        boolean km = !MILE_COUNTRIES.contains(Locale.getDefault().getCountry());
        if (km != kmLengths) {
            kmLengths = km;
            for (Listener listener : listeners) {
                listener.refreshDisplayOptions();
            }
        }
    }

    public int getDefaultState() {
        return PrefKeys.defaultShowPOIs() ? 1 : 0;
    }

    /**
     * Reports the root, then each category of the dataset followed by its POI types, labelled in
     * the given language.
     */
    public void visitPois(SharedPreferences prefs, String language, PoiVisitor visitor) {
        JNIGlue glue = JNIGlue.getInstance();
        SparseArray<String> categoryKeys = glue.poiCategoryKeys();
        SparseArray<String> categoryLabels = glue.poiCategories(language);
        SparseArray<int[]> members = glue.poiCategoryMembers();
        SparseArray<String> typeKeys = glue.poiTypeKeys();
        SparseArray<String> typeLabels = glue.poiTypes(language);

        int rootState = prefs.getInt(PrefKeys.keyShowPOIs(), getDefaultState());
        visitor.onRoot(PrefKeys.keyShowPOIs(), rootState);
        for (int i = 0; i < categoryKeys.size(); i++) {
            int id = categoryKeys.keyAt(i);
            String categoryKey = PrefKeys.keyPoiCat() + categoryKeys.valueAt(i);
            int categoryState = prefs.getInt(categoryKey, inherited(rootState));
            visitor.onCategory(id, categoryLabels.get(id), categoryKey, categoryState);
            for (int uid : members.get(id)) {
                String typeKey = PrefKeys.keyPoiType() + typeKeys.get(uid);
                visitor.onPoi(uid, typeLabels.get(uid), typeKey, prefs.getInt(typeKey, inherited(categoryState)));
            }
        }
    }

    private int inherited(int parentState) {
        return parentState == 2 ? getDefaultState() : parentState;
    }

    /**
     * Either selection may be null when none of its entries changed.
     */
    public void saveSelection(SharedPreferences prefs, Selection categories, Selection pois) {
        SharedPreferences.Editor edit = prefs.edit();
        for (Selection selection : Arrays.asList(categories, pois)) {
            if (selection != null) {
                for (int i = 0; i < selection.keywords.size(); i++) {
                    edit.putInt(selection.keywords.get(i), selection.states.get(i));
                }
            }
        }
        edit.apply();
    }
}
