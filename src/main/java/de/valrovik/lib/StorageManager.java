package de.valrovik.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;
import androidx.core.content.FileProvider;

import app.base.update.client.model.UpdateInfo;
import app.base.update.client.model.UpdateState;
import app.core.common.data.source.DatasetSource;
import app.core.platform.ExecutorProvider;
import app.resources.StringIds;
import common.lib.util.net.NetworkStateSource;
import de.valrovik.lib.app.AppFacade;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.app.UrlBuilder;
import de.valrovik.lib.app.ValrovikApplication;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Keeps the update information of the app (type 1) and the map (type 2), reports their update
 * states, downloads and verifies updates and installs app updates. A check asks the update server
 * (the address of UrlBuilder) for the descriptors apk.xml and dataset.xml of this app: key=value
 * lines with version, file (next to the descriptor), size (bytes) and md5 (32 hex digits); a
 * missing descriptor means no update of that type. A verified download stays in the update folder
 * with a copy of its descriptor, the index, until it is installed: a map update by the setup at
 * the next start, which takes it from getMapUpdate. Listeners are called on the main thread.
 */
public class StorageManager {

    public interface UpdateListener {
        /**
         * types is the bit set of the types with an available update, due their number.
         */
        void onUpdatesAvailable(int types, int due);
    }

    public interface StatusListener {
        /** No network is available. */
        void showNoNetwork();

        /** The network failed. */
        void showNetworkError();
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

    /**
     * The types are bits, so onUpdatesAvailable can combine them: app and map together give 3.
     */
    private static final int UPDATE_APP = 1;
    private static final int UPDATE_MAP = 2;
    private static final int[] TYPES = {UPDATE_APP, UPDATE_MAP};

    /** The descriptors of the last check; none for a type without update on the server. */
    private final SparseArray<Properties> descriptors = new SparseArray<>();
    /**
     * A type without an entry takes its state from the last check (see getState).
     */
    private final SparseArray<UpdateState> states = new SparseArray<>();
    private final List<InstallListener> installListeners = new ArrayList<>();
    private final List<StateListener> stateListeners = new ArrayList<>();
    private final List<InfoListener> infoListeners = new ArrayList<>();
    private UpdateListener updateListener;
    private StatusListener statusListener;
    /**
     * Cleared only by resetUpdateCheck.
     */
    private boolean notified = false;
    /**
     * Set only by a successful check; until then sync asks the server.
     */
    private boolean checked = false;
    /**
     * Keeps checks from overlapping; it is cleared on the main thread when the worker is done.
     */
    private boolean checking = false;
    /**
     * 0 means no successful check yet; getUpdateInfo then returns empty info.
     */
    private long lastChecked = 0;

    private static AppFacade facade() {
        return AppRegistry.getAppFacade();
    }

    private static File updateDir() {
        return new File(facade().getContext().getFilesDir(), "update");
    }

    /**
     * For example 2.verified for the map.
     */
    private static File indexFile(int id) {
        return new File(updateDir(), id + ".verified");
    }

    private static File updateFile(Properties descriptor) {
        // Only the last part of the file path is used, so "maps/v7.bin" is stored as
        // update/v7.bin.
        return new File(updateDir(), new File(descriptor.getProperty("file")).getName());
    }

    /** The app's folder on the update server is named by its package. */
    private static String target() {
        return facade().getContext().getPackageName();
    }

    /** Dotted numbers, compared part by part. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so 1.2 equals 1.2.0 and 1.10 is newer than 1.9. A part
            // that is not a number throws NumberFormatException.
            int d = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** True when version is newer than the installed app (its truncated version code) or map. */
    private static boolean isNewer(int id, String version) {
        // For the app, the truncated version code is compared as a single number.
        String installed = id == UPDATE_APP
                ? String.valueOf(facade().getUpdateUrls().truncateVersion(facade().getAppInfo().getVersionCode()))
                : DatasetInfo.getVersion();
        // With no installed version known, every offered version counts as newer.
        return installed == null || compareVersions(version, installed) > 0;
    }

    /**
     * null when the index is missing or can't be read.
     */
    private static Properties readIndex(int id) {
        Properties descriptor = new Properties();
        try (InputStream in = new FileInputStream(indexFile(id))) {
            descriptor.load(in);
            return descriptor;
        } catch (IOException e) {
            return null;
        }
    }

    private static HttpURLConnection connect(UrlBuilder urls, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", urls.userAgent());
        // 15 s to connect and 30 s between reads. A stall throws IOException, which callers treat
        // as a network error.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private static void onMain(Runnable runnable) {
        // Worker threads hand their results back through this instead of touching states or
        // descriptors themselves.
        ExecutorProvider.getMainExecutor().execute(runnable);
    }

    private void setState(int id, UpdateState state) {
        states.put(id, state);
        // Iterates a copy so a listener may add or remove listeners during the call.
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            listener.onUpdateStateChanged(id, state);
        }
    }

    private UpdateState getState(int id) {
        // With no stored state, the state follows the last check: UpdateAvailable or Idle.
        return states.get(id, new UpdateState(getUpdateInfo(id).isUpdateAvailable()
                ? UpdateState.Status.UpdateAvailable : UpdateState.Status.Idle));
    }

    /**
     * Tells the info and state listeners the info and state of each type, then the update listener
     * the available updates.
     */
    private void report() {
        // Bits and count: with both updates available, types is 3 and due is 2.
        int types = 0;
        int due = 0;
        for (int id : TYPES) {
            UpdateInfo info = getUpdateInfo(id);
            for (InfoListener listener : new ArrayList<>(infoListeners)) {
                listener.onUpdateInfo(id, info);
            }
            setState(id, getState(id));
            if (info.isUpdateAvailable()) {
                types |= id;
                due++;
            }
        }
        // updateListener must be set before the first sync or check.
        updateListener.onUpdatesAvailable(types, due);
    }

    /**
     * Asks the update server for the descriptors on a worker thread, if the network may be used;
     * a quiet check tells nothing of a missing network or a network error.
     */
    private void check(final boolean quiet) {
        // A check asked for while another runs is dropped, with no report.
        if (checking) {
            return;
        }
        if (!facade().getNetworkMonitor().isOnline()) {
            if (!quiet) {
                statusListener.showNoNetwork();
            }
            // Still reports, so listeners get the state from the last check.
            report();
            return;
        }
        checking = true;
        final UrlBuilder urls = facade().getUpdateUrls();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SparseArray<Properties> found = new SparseArray<>();
                boolean ok = true;
                try {
                    for (int id : TYPES) {
                        // Both types are fetched in one pass. An IOException on either one throws
                        // away the whole result, including a type already read.
                        HttpURLConnection connection = connect(urls, id == UPDATE_APP ? urls.apkUrl(target()) : urls.datasetUrl(target()));
                        // 404 means no update of that type. Other codes are read, and an error
                        // status throws from getInputStream.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                            Properties descriptor = new Properties();
                            try (InputStream in = connection.getInputStream()) {
                                descriptor.load(in);
                            }
                            found.put(id, descriptor);
                        }
                    }
                } catch (IOException e) {
                    ok = false;
                }
                final boolean success = ok;
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the report, so a listener may start a new check.
                        checking = false;
                        if (success) {
                            checked = true;
                            lastChecked = System.currentTimeMillis();
                            for (int id : TYPES) {
                                // found gives null for a type without a descriptor, so an update
                                // gone from the server is forgotten.
                                descriptors.put(id, found.get(id));
                                // an update found or gone changes the state, other states stay
                                UpdateState.Status status = getState(id).getStatus();
                                if (status == UpdateState.Status.Idle || status == UpdateState.Status.UpdateAvailable) {
                                    states.remove(id);
                                }
                            }
                        } else if (!quiet) {
                            statusListener.showNetworkError();
                        }
                        // Also reports on failure; descriptors then stay as the previous check
                        // left them.
                        report();
                    }
                });
            }
        }).start();
    }

    /**
     * Downloads the update of the descriptor, then verifies its size, MD5 digest and, for a map,
     * that the engine can read it; reports each step. Runs on a worker thread.
     */
    private UpdateState download(final int id, UrlBuilder urls, Properties descriptor) {
        // Written directly under its final name. A failed or cancelled download deletes it.
        File file = updateFile(descriptor);
        NetworkStateSource network = facade().getNetworkMonitor();
        try {
            HttpURLConnection connection = connect(urls, urls.buildUrl(target(), descriptor.getProperty("file")));
            // A file gone from the server reports NoUpdate rather than a network failure.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return new UpdateState(UpdateState.Status.DownloadFailure, UpdateState.FailureReason.NoUpdate);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    // the network rules no longer allow the download
                    if (!network.isOnline()) {
                        file.delete();
                        return new UpdateState(UpdateState.Status.DownloadCancelled);
                    }
                }
            }
        } catch (IOException e) {
            file.delete();
            return new UpdateState(UpdateState.Status.DownloadFailure, UpdateState.FailureReason.Network);
        }
        // Both steps are posted to the main thread, Downloaded first, while this thread goes on to
        // verify.
        for (final UpdateState.Status step : new UpdateState.Status[]{UpdateState.Status.Downloaded, UpdateState.Status.Verifying}) {
            onMain(new Runnable() {
                @Override
                public void run() {
                    setState(id, new UpdateState(step));
                }
            });
        }
        // The whole file is read into memory for the digest.
        byte[] content = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(content);
            // A missing size gives -1, which no file length matches. Colons are removed from the
            // computed digest, and case is ignored in the comparison.
            if (file.length() == Long.parseLong(descriptor.getProperty("size", "-1"))
                    && ValrovikApplication.md5Hex(content).replace(":", "").equalsIgnoreCase(descriptor.getProperty("md5"))
                    && (id == UPDATE_APP || JNIGlue.getInstance().checkDataset(file.getPath()))) {
                // Written only after every check passes; the index marks the file as verified.
                try (OutputStream out = new FileOutputStream(indexFile(id))) {
                    descriptor.store(out, null);
                }
                return new UpdateState(UpdateState.Status.Verified);
            }
        } catch (IOException ignore) {
        }
        file.delete();
        return new UpdateState(UpdateState.Status.VerificationFailure);
    }

    /**
     * Hands a verified app update to the install listeners as a content URI of the file provider,
     * or asks them for the permission.
     */
    private void offerInstall(List<InstallListener> listeners) {
        // Requires the app index to exist, as after a Verified state.
        Properties descriptor = readIndex(UPDATE_APP);
        // Asked once for all the listeners.
        boolean allowed = canInstall();
        for (InstallListener listener : listeners) {
            if (allowed) {
                // startInstall later takes the last segment of this URI as the file name.
                listener.onInstallRequested(UPDATE_APP, FileProvider.getUriForFile(facade().getContext(),
                        facade().getContext().getString(StringIds.file_provider), updateFile(descriptor)).toString(),
                        descriptor.getProperty("version"));
            } else {
                listener.onInstallPermissionRequired(UPDATE_APP);
            }
        }
    }

    public void setUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Reports the available updates to the update listener; the first call of a process asks the
     * update server first, quietly.
     */
    public void sync() {
        // resetUpdateCheck clears checked, so the next sync asks the server again.
        if (checked) {
            report();
        } else {
            check(true);
        }
    }

    /**
     * Loads the index of verified downloads: an update that is installed by now, or whose file is
     * gone, is dropped with its file; the others are verified.
     */
    public void loadIndex() {
        for (int id : TYPES) {
            Properties descriptor = readIndex(id);
            if (descriptor == null) {
                continue;
            }
            // Kept only when the file exists and is still newer than what is installed.
            if (updateFile(descriptor).isFile() && isNewer(id, descriptor.getProperty("version"))) {
                setState(id, new UpdateState(UpdateState.Status.Verified));
            } else {
                updateFile(descriptor).delete();
                indexFile(id).delete();
                // Removed first so getState falls back to the last check.
                states.remove(id);
                setState(id, getState(id));
            }
        }
    }

    /**
     * The verified map update for the setup to install, or null.
     */
    public DatasetSource getMapUpdate() {
        Properties descriptor = readIndex(UPDATE_MAP);
        File file = descriptor == null ? null : updateFile(descriptor);
        // The file's own length and modification time describe the source.
        return file == null || !file.isFile() ? null
                : new DatasetSource(DatasetSource.SourceKind.Network, file.getPath(), file.length(), file.lastModified(), 0);
    }

    /**
     * Asks the update server, then reports the information of each type to the info listeners.
     */
    public void checkForUpdates() {
        check(false);
    }

    public void resetUpdateCheck() {
        checked = false;
        notified = false;
    }

    public UpdateInfo getUpdateInfo(int id) {
        // Before any successful check, the info is empty.
        if (lastChecked == 0) {
            return UpdateInfo.createEmpty();
        }
        Properties descriptor = descriptors.get(id);
        // Without a descriptor: checked, no update, size 0. With one, size must be present, or
        // parseLong throws.
        return descriptor == null ? new UpdateInfo(false, lastChecked, 0)
                : new UpdateInfo(isNewer(id, descriptor.getProperty("version")), lastChecked,
                Long.parseLong(descriptor.getProperty("size")));
    }

    /**
     * Only an update the last check found can be downloaded, over a network the settings allow,
     * into enough free space.
     */
    public void startDownload(final int id) {
        final UpdateInfo info = getUpdateInfo(id);
        // Checks run in the order update, network, space. Each failure sets its own reason and
        // starts nothing.
        if (!info.isUpdateAvailable()) {
            setState(id, new UpdateState(UpdateState.Status.DownloadFailure, UpdateState.FailureReason.NoUpdate));
            return;
        }
        if (!facade().getNetworkMonitor().isOnline()) {
            setState(id, new UpdateState(UpdateState.Status.DownloadFailure, UpdateState.FailureReason.Network));
            statusListener.showNoNetwork();
            return;
        }
        // Created before measuring, since getUsableSpace of a missing folder returns 0.
        updateDir().mkdirs();
        if (updateDir().getUsableSpace() < info.getSize()) {
            setState(id, new UpdateState(UpdateState.Status.DownloadFailure, UpdateState.FailureReason.NoSpace));
            return;
        }
        setState(id, new UpdateState(UpdateState.Status.Downloading));
        final UrlBuilder urls = facade().getUpdateUrls();
        // Taken on this thread, so a check that ends during the download does not change what is
        // fetched.
        final Properties descriptor = descriptors.get(id);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final UpdateState result = download(id, urls, descriptor);
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        setState(id, result);
                        // Only app updates are offered for installing; a map update waits for the
                        // setup.
                        if (id == UPDATE_APP && result.getStatus() == UpdateState.Status.Verified) {
                            offerInstall(new ArrayList<>(installListeners));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The user has seen the failure; the type goes back to what its last check found.
     */
    public void acknowledge(int id) {
        states.remove(id);
        setState(id, getState(id));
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
        Context context = facade().getContext();
        // Before Android 8 installing is not allowed per app, so this is true.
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
        // The last segment of url is taken as the file name in the update folder.
        if (!new File(updateDir(), Uri.parse(url).getLastPathSegment()).isFile()) {
            setState(UPDATE_APP, new UpdateState(UpdateState.Status.InstallationFailure, UpdateState.FailureReason.NoUpdate));
            return;
        }
        setState(UPDATE_APP, new UpdateState(UpdateState.Status.Installing));
        // EXTRA_RETURN_RESULT makes the installer return a result for the request code.
        activity.startActivityForResult(new Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.parse(url))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true), requestCode);
    }

    /**
     * The installer returned: the update is installed when the app has its version now, else the
     * installation was cancelled.
     */
    public void installFinished() {
        Properties descriptor = readIndex(UPDATE_APP);
        // If the update is still newer, the installed version did not change.
        if (descriptor != null && isNewer(UPDATE_APP, descriptor.getProperty("version"))) {
            setState(UPDATE_APP, new UpdateState(UpdateState.Status.InstallationCancelled));
        } else {
            // loadIndex drops the installed update along with its file.
            loadIndex();
        }
        for (InstallListener listener : new ArrayList<>(installListeners)) {
            listener.onInstallFinished(UPDATE_APP);
        }
    }

    /**
     * A verified app update that may be installed now goes to the new listener, as after the
     * install permission was given.
     */
    public void addInstallListener(InstallListener listener) {
        installListeners.add(listener);
        // Only the new listener gets the offer; the others already had theirs.
        if (getState(UPDATE_APP).getStatus() == UpdateState.Status.Verified && canInstall()) {
            List<InstallListener> one = new ArrayList<>();
            one.add(listener);
            offerInstall(one);
        }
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
