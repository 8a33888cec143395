/*
 * Preference names and default values as static getters. Fixed names are literals; the other
 * names, and the defaults for auto zoom, POIs and roaming, come from the Resources handed to init,
 * so each of those getters throws a NullPointerException until init has run.
 */
package de.valrovik.lib;

import android.content.res.Resources;

import app.resources.AttrDefaults;
import app.resources.StringIds;

/**
 * Names and defaults of the preferences. Names with a key string take its text, so init must run
 * before they are read; the others are fixed.
 */
public final class PrefKeys {

    /**
     * Shared by every resource-backed getter; init sets it and nothing clears it.
     */
    private static Resources resources;

    private PrefKeys() {
    }

    /**
     * Keeps the given Resources for the getters; a later call replaces them.
     */
    public static void init(Resources res) {
        resources = res;
    }

    public static String keyDefaultsApplied() {
        return "defaultsApplied";
    }

    public static String keySettings() {
        return "settings";
    }

    /**
     * The notification volume, which the volume preference stores.
     */
    public static String keyNotificationVolume() {
        return resources.getString(StringIds.keyNotificationVolume);
    }

    /**
     * The address of the update server; without it, the one the app gives.
     */
    public static String keyUpdateUrl() {
        return "updateUrl";
    }

    public static String keyMarkers() {
        return "markers";
    }

    public static String keyTracks() {
        return "tracks";
    }

    public static String keyCredits() {
        return "credits";
    }

    /**
     * Each of these key names is read anew from a string resource on every call, so the text
     * follows the Resources passed to init.
     */
    public static String keyAutoZoom() {
        return resources.getString(StringIds.keyAutoZoom);
    }

    public static String keyShowPOIs() {
        return resources.getString(StringIds.keyShowPOIs);
    }

    public static String keyPoiCat() {
        return resources.getString(StringIds.keyPoiCat);
    }

    public static String keyPoiType() {
        return resources.getString(StringIds.keyPoiType);
    }

    /**
     * The markers, tracks and credits defaults are fixed to true and need no init.
     */
    public static boolean defaultMarkers() {
        return true;
    }

    public static boolean defaultTracks() {
        return true;
    }

    public static boolean defaultCredits() {
        return true;
    }

    /**
     * These defaults are read from boolean resources and need init, like the resource keys.
     */
    public static boolean defaultShowPOIs() {
        return resources.getBoolean(AttrDefaults.defShowPOIs);
    }

    public static boolean defaultAutoZoom() {
        return resources.getBoolean(AttrDefaults.defAutoZoom);
    }

    public static String getNetworkTypeKey() {
        return resources.getString(StringIds.keyNetworkType);
    }

    /**
     * The network type default is a string resource, like its key.
     */
    public static String getNetworkTypeDefault() {
        return resources.getString(StringIds.defNetworkType);
    }

    public static String getAllowRoamingKey() {
        return resources.getString(StringIds.keyNetworkRoaming);
    }

    public static boolean getAllowRoamingDefault() {
        return resources.getBoolean(AttrDefaults.defRoaming);
    }

    /**
     * The last-search keys for city, name, course, category and radius all come from string
     * resources and need init.
     */
    public static String getCityKey() {
        return resources.getString(StringIds.keySearchLastCity);
    }

    public static String getNameKey() {
        return resources.getString(StringIds.keySearchLastName);
    }

    public static String getTrackCourseKey() {
        return resources.getString(StringIds.keySearchLastCourse);
    }

    public static String getCategoryKey() {
        return resources.getString(StringIds.keySearchLastCat);
    }

    public static String searchRadiusKey() {
        return resources.getString(StringIds.keySearchLastRadius);
    }
}
