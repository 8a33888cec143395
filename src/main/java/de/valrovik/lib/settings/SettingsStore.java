/*
 * Wraps one runtime permission: isGranted checks it, requestAccess asks for it, and
 * onRequestPermissionsResult, fed by the activity, passes the outcome on. Install check listeners
 * are called first, from a copy of their list, so one may remove itself while it is being called.
 * Ordinary listeners are called next and stay registered. A null permission name makes isGranted
 * always true.
 */
package de.valrovik.lib.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import app.resources.StringIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one runtime permission: checks it, requests it (after a rationale dialog where Android
 * asks for one) and tells the listeners the result. Without a permission name access is always
 * granted.
 */
public class SettingsStore {

    public interface InstallCheckListener {
        void onInstallCheck(SettingsStore settings, boolean accessChanged);
    }

    public interface Listener {
        void onChanged(SettingsStore settings, boolean isAuthorized);
    }

    /**
     * Every store uses the same request code, and results are told apart by permission name rather
     * than by this code.
     */
    private static final int REQUEST_CODE = 1;

    private final String permission;
    private final int rationale;
    private final List<InstallCheckListener> installCheckListeners = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();

    public SettingsStore(String permission, int rationale) {
        this.permission = permission;
        this.rationale = rationale;
    }

    /**
     * Below API 23 permissions are granted at install time.
     */
    public boolean isGranted(Context context) {
        // The checks run in this order so that checkSelfPermission, which exists only from API 23,
        // is never reached for a null name or an older platform.
        return permission == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The result comes back through the activity's onRequestPermissionsResult, which passes it to
     * this store.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestAccess(final Activity activity) {
        // True when the user denied the permission before without choosing not to be asked again.
        // The request then waits for the dialog's OK button, and closing the dialog any other way
        // sends no request.
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.titleRationale)
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
                        }
                    }).show();
        } else {
            activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each store sees every result, so it looks for its own permission among the returned
        // names and reads grantResults at the same index.
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(permission)) {
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                // Copies, because an install check listener removes itself when called.
                for (InstallCheckListener listener : new ArrayList<>(installCheckListeners)) {
                    listener.onInstallCheck(this, granted);
                }
                // Each ordinary listener gets the same granted flag that the install check
                // listeners got.
                for (Listener listener : listeners) {
                    listener.onChanged(this, granted);
                }
            }
        }
    }

    public void addInstallCheckListener(InstallCheckListener listener) {
        installCheckListeners.add(listener);
    }

    public void removeInstallCheckListener(InstallCheckListener listener) {
        installCheckListeners.remove(listener);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }
}
