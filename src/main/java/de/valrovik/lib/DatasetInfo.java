package de.valrovik.lib;

import android.util.SparseArray;

import java.io.File;
import java.util.Locale;

/**
 * Static access to the dataset the engine has loaded.
 */
public final class DatasetInfo {

    private DatasetInfo() {
    }

    public static boolean isReady() {
        return JNIGlue.getInstance().hasDataset();
    }

    public static boolean isAvailable() {
        // Available only means a dataset path is known; isReady tells whether a dataset is loaded.
        return JNIGlue.getInstance().datasetPath() != null;
    }

    public static long getTimestamp() {
        return JNIGlue.getInstance().datasetTimes().getTimestamp();
    }

    public static File getFile() {
        // Call only when isAvailable is true: File throws a NullPointerException for a null path.
        return new File(JNIGlue.getInstance().datasetPath());
    }

    public static String getVersion() {
        return JNIGlue.getInstance().datasetVersion();
    }

    /**
     * Names of the POI categories by category id, in the language of the locale.
     */
    public static SparseArray<String> getCategoryNames(Locale locale) {
        // Only the language part is used, so de_DE asks for "de".
        return JNIGlue.getInstance().poiCategories(locale.getLanguage());
    }

    /**
     * Labels of the POI types by type id, in the language of the locale.
     */
    public static SparseArray<String> getPoiTypeLabels(Locale locale) {
        // Only the language part of the locale is used.
        return JNIGlue.getInstance().poiTypes(locale.getLanguage());
    }
}
