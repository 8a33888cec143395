/*
 * Tracks whether the app may use the network right now by combining the Internet permission, the
 * active connection and two user preferences: roaming allowance and a Wi-Fi-only network type. The
 * cached connected flag is recomputed on connectivity broadcasts and on changes to those two
 * preference keys, and isOnline reads it without querying the system. isWifiConnected instead
 * queries the active network each time and ignores both preferences.
 */
package de.valrovik.lib.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.resources.StringIds;
import common.lib.util.net.NetworkStateSource;
import de.valrovik.lib.PrefKeys;

public class NetworkStateMonitor extends BroadcastReceiver implements NetworkStateSource, OnSharedPreferenceChangeListener {
    /**
     * WIFI covers every non-cellular link the classifier accepts, including Bluetooth and
     * Ethernet. The mobile generations only matter as "not WIFI" for the Wi-Fi-only rule.
     */
    private enum NetworkType { UNKNOWN, MOBILE_2G, MOBILE_3G, MOBILE_4G, MOBILE_5G, WIFI }

    /**
     * Computed once in the constructor; if false, isOnline and isWifiConnected return false for
     * the object's whole life.
     */
    private final boolean hasInternetPermission;
    private final String wlanPreferenceValue;

    private final SharedPreferences prefs;
    private final ConnectivityManager connectivityManager;

    private boolean connected;
    private boolean allowRoaming;
    private boolean wifiOnly;

    public NetworkStateMonitor(SharedPreferences prefs, Context context) {
        this.prefs = prefs;
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        wlanPreferenceValue = context.getString(StringIds.prefNetworkTypeWLAN);

        hasInternetPermission = checkInternetPermission(context);

        // The listener is registered first, then both flags are read. updateRoaming computes
        // connected while wifiOnly is still false, and updateWifiOnly recomputes it, so the final
        // value uses both preferences.
        prefs.registerOnSharedPreferenceChangeListener(this);
        updateRoaming();
        updateWifiOnly();
        // Registered last, after connected already holds a value, so isOnline gives an answer
        // before the first broadcast arrives.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private NetworkType getNetworkType(NetworkInfo networkInfo) {
        if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) ||
            (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) ||
            (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)) return NetworkType.WIFI;

        if (networkInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
            return NetworkType.MOBILE_4G;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // A cellular subtype not listed here falls through to UNKNOWN, which the Wi-Fi-only
            // rule treats like mobile data.
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return NetworkType.MOBILE_2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return NetworkType.MOBILE_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return NetworkType.MOBILE_4G;
                case TelephonyManager.NETWORK_TYPE_NR:
                    return NetworkType.MOBILE_5G;
            }
        }

        return NetworkType.UNKNOWN;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isPermissionGranted(PackageInfo packageInfo, int index)
    {
        // Before API 16 requestedPermissionsFlags does not exist, so a requested permission is
        // taken as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return true;

        // The flags array runs parallel to requestedPermissions, so the same index names the same
        // permission.
        return (packageInfo.requestedPermissionsFlags[index] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
    }

    // Checks via PackageManager whether the Internet permission was requested and granted
    private boolean checkInternetPermission(Context context)
    {
        // Any failure, including a missing package entry, ends in false, which turns off isOnline
        // and isWifiConnected.
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            final String permissions[] = packageInfo.requestedPermissions;
            if (permissions != null) {
                for (int index = 0 ; index < permissions.length ; index++) {
                    if (Manifest.permission.INTERNET.equals(permissions[index]) &&
                        isPermissionGranted(packageInfo, index))
                        return true;
                }
            }
        } catch(Throwable t) {}

        return false;
    }

    private boolean isRoamingAllowed(NetworkInfo nwInfo)
    {
        return (allowRoaming || !nwInfo.isRoaming());
    }

    private boolean isAllowedOnNetwork(NetworkInfo nwInfo)
    {
        // Example: with the preference set to Wi-Fi only and an LTE connection, getNetworkType
        // returns MOBILE_4G, this returns false, and updateConnected stores false.
        return (!wifiOnly || (getNetworkType(nwInfo) == NetworkType.WIFI));
    }

    private void updateConnected()
    {
        NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network (null) or one not yet connected counts as offline before any
        // preference is checked.
        connected = ((nwInfo != null) && nwInfo.isConnected() &&
                     isRoamingAllowed(nwInfo) && isAllowedOnNetwork(nwInfo));
    }

    private void updateWifiOnly()
    {
        // The PrefKeys default is used when the key is unset; any value other than the Wi-Fi one
        // allows mobile data.
        wifiOnly = (prefs.getString(PrefKeys.getNetworkTypeKey(), PrefKeys.getNetworkTypeDefault()).equals(wlanPreferenceValue));
        updateConnected();
    }

    private void updateRoaming()
    {
        allowRoaming = prefs.getBoolean(PrefKeys.getAllowRoamingKey(), PrefKeys.getAllowRoamingDefault());
        updateConnected();
    }

    /**
     * Every connectivity broadcast recomputes the flag from the current active network; the
     * intent's extras are not read.
     */
    @Override
    public void onReceive(Context context, Intent intent) { updateConnected(); }

    @Override // OnSharedPreferenceChangeListener
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (PrefKeys.getAllowRoamingKey().equals(key)) updateRoaming();
        else if (PrefKeys.getNetworkTypeKey().equals(key)) updateWifiOnly();
    }

    @Override // NetworkStateSource
    public boolean isOnline() { return (hasInternetPermission && connected); }
    @Override // NetworkStateSource
    public boolean isWifiConnected() {
        if (!hasInternetPermission) return false;
        NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
        if ((nwInfo == null) || !nwInfo.isConnected()) return false;
        return (getNetworkType(nwInfo) == NetworkType.WIFI);
    }
    @Override // NetworkStateSource
    public boolean isMobileDataEnabled() { return !wifiOnly; }
    @Override // NetworkStateSource
    public boolean isRoamingEnabled() { return allowRoaming; }
    @Override // NetworkStateSource
    public boolean isNetworkEnabled() { return true; }
}
