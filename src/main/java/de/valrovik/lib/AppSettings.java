package de.valrovik.lib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import de.valrovik.lib.app.AppRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * App-wide settings that are not plain preferences: the POI selection over the dataset's POI
 * categories and types, which the listeners send to the map as its display options.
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
        /**
         * Parallel lists: the key at index i is stored with the state at the same index.
         */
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

    /**
     * Created eagerly with the class; every caller shares this one instance.
     */
    private static final AppSettings instance = new AppSettings();

    private final List<Listener> listeners = new ArrayList<>();

    public static AppSettings getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * The shown state of each POI type in the stored selection, by the type's position in the
     * dataset's POI type keys: the engine's display options take it.
     */
    public boolean[] getShownPoiTypes() {
        final SparseArray<String> typeKeys = JNIGlue.getInstance().poiTypeKeys();
        // One flag per POI type, in the ascending key order of the SparseArray.
        final boolean[] shown = new boolean[typeKeys.size()];
        // The language only picks the labels, which are ignored here; the states do not depend on
        // it.
        visitPois(PreferenceManager.getDefaultSharedPreferences(AppRegistry.getAppFacade().getContext()),
                Locale.getDefault().getLanguage(), new PoiVisitor() {
                    @Override
                    public void onRoot(String allKeywords, int defState) {
                    }

                    @Override
                    public void onCategory(int id, String label, String keywords, int defState) {
                    }

                    @Override
                    public void onPoi(int uid, String label, String keywords, int defState) {
                        // indexOfKey turns the type uid into its position in the sorted keys: keys
                        // 3, 7 and 9 put uid 7 at index 1. Only state 1 counts as shown, and a
                        // type never reports 2.
                        shown[typeKeys.indexOfKey(uid)] = defState == 1;
                    }
                });
        return shown;
    }

    /**
     * Nothing here depends on the locale: the POI labels are read in the language asked for.
     */
    public void applyLocale(SharedPreferences prefs) {
    }

    public int getDefaultState() {
        // Always 1 or 0, never 2, so an inherited state is never partly shown.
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

        // With nothing stored, the root takes the default state.
        int rootState = prefs.getInt(PrefKeys.keyShowPOIs(), getDefaultState());
        visitor.onRoot(PrefKeys.keyShowPOIs(), rootState);
        for (int i = 0; i < categoryKeys.size(); i++) {
            int id = categoryKeys.keyAt(i);
            String categoryKey = PrefKeys.keyPoiCat() + categoryKeys.valueAt(i);
            // An unstored category copies the root, or takes the default when the root is partly
            // shown.
            int categoryState = prefs.getInt(categoryKey, inherited(rootState));
            visitor.onCategory(id, categoryLabels.get(id), categoryKey, categoryState);
            // Types are visited right after their category, in the order of the category's member
            // array.
            for (int uid : members.get(id)) {
                String typeKey = PrefKeys.keyPoiType() + typeKeys.get(uid);
                // The type inherits from the category state just worked out, which may itself be
                // inherited: root stored as 2 with default 0 gives an unstored category 0 and its
                // unstored types 0.
                visitor.onPoi(uid, typeLabels.get(uid), typeKey, prefs.getInt(typeKey, inherited(categoryState)));
            }
        }
    }

    private int inherited(int parentState) {
        // Example: a parent of 2 with default 1 gives 1; a parent of 0 or 1 passes on unchanged.
        return parentState == 2 ? getDefaultState() : parentState;
    }

    /**
     * Either selection may be null when none of its entries changed. The listeners send the new
     * selection to the map.
     */
    public void saveSelection(SharedPreferences prefs, Selection categories, Selection pois) {
        SharedPreferences.Editor edit = prefs.edit();
        // Arrays.asList accepts null elements, so a null selection is just skipped here.
        for (Selection selection : Arrays.asList(categories, pois)) {
            if (selection != null) {
                for (int i = 0; i < selection.keywords.size(); i++) {
                    edit.putInt(selection.keywords.get(i), selection.states.get(i));
                }
            }
        }
        // apply updates the in-memory preferences at once and writes to disk later, so listeners
        // that read the preferences next already see the new states.
        edit.apply();
        // Listeners run on the caller's thread, after the states are stored.
        for (Listener listener : listeners) {
            listener.refreshDisplayOptions();
        }
    }
}
