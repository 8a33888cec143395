package de.valrovik.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import app.base.update.client.model.UpdateInfo;
import app.base.update.client.model.UpdateState;
import de.valrovik.lib.app.AppRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the update information of the app (type 1) and the map (type 2), reports their update
 * states and installs app updates. Until an update check against the update server exists, every
 * type reports that it was not checked.
 */
public class StorageManager {

    public interface UpdateListener {
        /**
         * types is the bit set of the types with an available update, due their number.
         */
        void onUpdateProgress(int types, int due);
    }

    public interface StatusListener {
        /** No network is available. */
        void showHelp();

        /** The network failed. */
        void showUpdate();
    }

    public interface InstallListener {
        void onInstallPermissionRequired(int id);

        void onInstallRequested(int id, String url, String version);

        void onInstallFinished(int id);
    }

    public interface StateListener {
        void onUpdateStateChanged(int id, UpdateState state);
    }

    public interface InfoListener {
        void onUpdateInfo(int id, UpdateInfo info);
    }

    private static final int UPDATE_APP = 1;
    private static final int UPDATE_MAP = 2;

    private final SparseArray<UpdateInfo> infos = new SparseArray<>();
    private final List<InstallListener> installListeners = new ArrayList<>();
    private final List<StateListener> stateListeners = new ArrayList<>();
    private final List<InfoListener> infoListeners = new ArrayList<>();
    private UpdateListener updateListener;
    private StatusListener statusListener;
    private boolean notified = false;

    private void setState(int id, UpdateState state) {
        for (StateListener listener : stateListeners) {
            listener.onUpdateStateChanged(id, state);
        }
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Reports the available updates to the update listener.
     */
    public void sync() {
        int types = 0;
        int due = 0;
        for (int id : new int[]{UPDATE_APP, UPDATE_MAP}) {
            if (getUpdateInfo(id).isUpdateAvailable()) {
                types |= id;
                due++;
            }
        }
        updateListener.onUpdateProgress(types, due);
    }

    /**
     * Loads the index of downloaded updates; there are none until updates can be downloaded.
     */
    public void loadIndex() {
    }

    /**
     * Reports the information of the last check of each type to the info listeners.
     */
    public void checkForUpdates() {
        for (int id : new int[]{UPDATE_APP, UPDATE_MAP}) {
            for (InfoListener listener : infoListeners) {
                listener.onUpdateInfo(id, getUpdateInfo(id));
            }
        }
    }

    public void resetUpdateCheck() {
        infos.clear();
        notified = false;
    }

    public UpdateInfo getUpdateInfo(int id) {
        return infos.get(id, UpdateInfo.createEmpty());
    }

    /**
     * Only an update the last check found can be downloaded.
     */
    public void startDownload(int id) {
        if (!getUpdateInfo(id).isUpdateAvailable()) {
            setState(id, new UpdateState(UpdateState.Status.DownloadFailure, UpdateState.FailureReason.NoUpdate));
        }
    }

    /**
     * The user has seen the failure; the type goes back to what its last check found.
     */
    public void acknowledge(int id) {
        setState(id, new UpdateState(getUpdateInfo(id).isUpdateAvailable()
                ? UpdateState.Status.UpdateAvailable : UpdateState.Status.Idle));
    }

    /**
     * Once the user was told about a verified update, it is not offered again until the next
     * check.
     */
    public boolean isUpdateBlocked() {
        return notified;
    }

    public void markNotified() {
        notified = true;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public boolean canInstall() {
        Context context = AppRegistry.getAppFacade().getContext();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Opens the system screen that allows this app to install packages; the result comes back to
     * the activity with the request code.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void requestInstallPermission(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())), requestCode);
    }

    /**
     * Hands the app package at url to the package installer; the activity reports its end with
     * installFinished.
     */
    public void startInstall(Activity activity, String url, String version, int requestCode) {
        setState(UPDATE_APP, new UpdateState(UpdateState.Status.Installing));
        activity.startActivityForResult(new Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.parse(url))
                .putExtra(Intent.EXTRA_RETURN_RESULT, true), requestCode);
    }

    public void installFinished() {
        setState(UPDATE_APP, new UpdateState(UpdateState.Status.Idle));
        for (InstallListener listener : installListeners) {
            listener.onInstallFinished(UPDATE_APP);
        }
    }

    public void addInstallListener(InstallListener listener) {
        installListeners.add(listener);
    }

    public void removeInstallListener(InstallListener listener) {
        installListeners.remove(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public void addInfoListener(InfoListener listener) {
        infoListeners.add(listener);
    }

    public void removeInfoListener(InfoListener listener) {
        infoListeners.remove(listener);
    }
}
