package de.valrovik.lib;

import android.content.Context;

import app.core.common.data.source.DatasetSource;
import app.core.install.data.model.InstallableResource;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.app.ResourceInstaller;
import de.valrovik.lib.app.ValrovikApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipException;

/**
 * Installs the queued resources one after the other on a worker thread. The error listeners hear
 * the install states: RUNNING when the worker starts, USERINTERVENTION while the user has to pick
 * one of several dataset sources, UNINSTALLING and INSTALLING before each step, FAILED with the
 * cause, and DONE once the queue is empty; an end (DONE or FAILED) that no error listener heard, as
 * while the splash is stopped, is told to the next one added. The state listeners hear the
 * resource type and name of each step and its progress in percent.
 */
public class DefaultResourceInstaller implements ResourceInstaller {

    /**
     * Copies a dataset source into the map directory, in place of the map there, and points the
     * engine at it.
     */
    private class DatasetResource implements InstallableResource {

        private final DatasetSource source;

        DatasetResource(DatasetSource source) {
            this.source = source;
        }

        @Override
        public ResourceType getType() {
            return ResourceType.DATASET;
        }

        @Override
        public String getName() {
            return source.getName();
        }

        @Override
        public void install(Context context) throws Exception {
            File mapDir = StoragePaths.getMapDirectory(context);
            // A missing directory is created; failing to create it ends the run through
            // NoAccessException.
            if (!mapDir.isDirectory() && !mapDir.mkdirs()) {
                throw new NoAccessException(mapDir.getPath());
            }
            File[] old = mapDir.listFiles();
            // UNINSTALLING and then INSTALLING are reported only when the directory held files; an
            // empty one goes straight to the copy.
            if (old.length > 0) {
                notifyStep(InstallState.UNINSTALLING, this);
                // Every file in the map directory goes before the copy, since the engine is later
                // pointed at the whole directory.
                for (File file : old) {
                    file.delete();
                }
                notifyStep(InstallState.INSTALLING, this);
            }
            // The copy takes the source's file name.
            File target = new File(mapDir, getName());
            // Bundled sources are opened from the app's assets by path, all others as plain files.
            try (InputStream in = source.getKind() == DatasetSource.SourceKind.Bundled
                    ? context.getAssets().open(source.getPath()) : new FileInputStream(source.getPath());
                 OutputStream out = new FileOutputStream(target)) {
                // available() serves as the total size; at least 1 keeps the division below from
                // being by zero.
                long total = Math.max(1, in.available());
                long done = 0;
                byte[] buffer = new byte[8192];
                // Stops when read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    for (StateListener listener : stateListeners) {
                        // Computed in long before the cast so large files do not overflow: 8192 of
                        // 819200 bytes gives 1.
                        listener.onProgress(getType(), getName(), (int) (done * 100 / total));
                    }
                }
            }
            // Runs after both streams are closed. On refusal the copy is removed and the run
            // fails; the old maps are already gone.
            if (!JNIGlue.getInstance().setDataset(mapDir.getPath())) {
                target.delete();
                throw new ZipException("Not a valid dataset: " + source.getPath());
            }
        }
    }

    private final Context context;
    /** Asset name of the map that comes with the app. */
    private final String bundledMap;
    /**
     * Copy-on-write lists let listeners be added or removed while the worker iterates over them.
     */
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    /**
     * Guarded by this object's lock, like the selection fields.
     */
    private final List<InstallableResource> queue = new ArrayList<>();
    private final List<DatasetSource> sources = new ArrayList<>();
    private DatasetSource selectedSource;
    private boolean selectionCancelled = false;
    private Thread worker;
    /**
     * Guarded by the errorListeners lock together with the list.
     */
    private InstallState unheardEnd;
    private Throwable unheardCause;

    public DefaultResourceInstaller(Context context, String bundledMap) {
        this.context = context;
        this.bundledMap = bundledMap;
    }

    private void notifyState(InstallState state, Throwable cause) {
        for (ErrorListener listener : errorListeners) {
            listener.onInstallError(state, cause);
        }
    }

    private void notifyEnd(InstallState state, Throwable cause) {
        // Checking the list and storing the end under one lock pairs with addErrorListener, so an
        // end is either delivered or kept for the next listener, never lost.
        synchronized (errorListeners) {
            if (errorListeners.isEmpty()) {
                unheardEnd = state;
                unheardCause = cause;
                return;
            }
        }
        // Listeners are called outside the lock.
        notifyState(state, cause);
    }

    private void notifyStep(InstallState state, InstallableResource resource) {
        notifyState(state, null);
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(resource.getType(), resource.getName());
        }
    }

    private synchronized InstallableResource next() {
        // First in, first out.
        return queue.isEmpty() ? null : queue.remove(0);
    }

    /**
     * Lists the bundled map and the map files in the data folders. With more than one the user
     * picks the source; the worker waits for selectSource or cancelSelection.
     */
    private synchronized DatasetSource chooseSource() throws InterruptedException {
        // Rebuilt under this object's lock; getSources hands out copies.
        sources.clear();
        // Bundled map first, with size -1 and time 0, which DatasetSource reads as unknown.
        sources.add(new DatasetSource(DatasetSource.SourceKind.Bundled, bundledMap, -1, 0, 0));
        for (File dir : AppRegistry.getAppFacade().getDataFiles()) {
            File[] files = dir.listFiles();
            // A folder that cannot be listed gives null and is skipped.
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isFile() && files[i].getName().endsWith(".map.zip")) {
                    sources.add(new DatasetSource(DatasetSource.SourceKind.File, files[i].getPath(),
                            files[i].length(), files[i].lastModified(), 0));
                }
            }
        }
        // Only the bundled map found: it is used without asking the user.
        if (sources.size() == 1) {
            return sources.get(0);
        }
        // Reset so a choice or cancel from an earlier prompt is not reused.
        selectedSource = null;
        selectionCancelled = false;
        notifyState(InstallState.USERINTERVENTION, null);
        // Looping guards against spurious wake-ups; wait releases the lock so selectSource and
        // cancelSelection can run. A chosen source wins over a cancel that arrives with it.
        while (selectedSource == null) {
            if (selectionCancelled) {
                throw new InterruptedException("Source selection cancelled");
            }
            // An interrupt from stop ends this wait with InterruptedException, failing the run.
            wait();
        }
        return selectedSource;
    }

    /**
     * A verified map update is installed; otherwise a map installed before is only loaded again;
     * otherwise a source is chosen and installed.
     */
    private void runQueue() {
        notifyState(InstallState.RUNNING, null);
        InstallableResource resource;
        try {
            // A verified update always takes precedence over the installed map.
            DatasetSource update = AppRegistry.getAppFacade().getStorageManager().getMapUpdate();
            if (update != null) {
                enqueue(new DatasetResource(update));
            } else if (!JNIGlue.getInstance().setDataset(StoragePaths.getMapDirectory(context).getPath())) {
                enqueue(new DatasetResource(chooseSource()));
            }
            // Resources enqueued from outside before or during the run are installed too.
            while ((resource = next()) != null) {
                notifyStep(InstallState.INSTALLING, resource);
                resource.install(context);
            }
            // The dataset is loaded: the POI icons and the stored POI selection follow it.
            ((ValrovikApplication) context).createHttpClient();
            ((ValrovikApplication) context).refreshDisplayOptions();
        } catch (Exception e) {
            // Also catches the InterruptedException from a cancelled or interrupted source choice.
            notifyEnd(InstallState.FAILED, e);
            return;
        }
        // DONE is reported only after every queued resource installed without an exception.
        notifyEnd(InstallState.DONE, null);
    }

    @Override
    public void addStateListener(StateListener stateListener) {
        stateListeners.add(stateListener);
    }

    @Override
    public void removeStateListener(StateListener stateListener) {
        stateListeners.remove(stateListener);
    }

    @Override
    public void addErrorListener(ErrorListener errorListener) {
        // The pending end is taken and cleared under the lock, so only one listener gets it.
        InstallState end;
        synchronized (errorListeners) {
            errorListeners.add(errorListener);
            end = unheardEnd;
            unheardEnd = null;
        }
        if (end != null) {
            // Delivered outside the lock, straight to the new listener only.
            errorListener.onInstallError(end, unheardCause);
        }
    }

    @Override
    public void removeErrorListener(ErrorListener errorListener) {
        errorListeners.remove(errorListener);
    }

    @Override
    public synchronized void start() {
        // Drops an end left from an earlier run, so a new listener does not hear a stale result.
        unheardEnd = null;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                runQueue();
            }
        });
        worker.start();
    }

    @Override
    public synchronized void stop() {
        if (worker != null) {
            // The interrupt takes effect at chooseSource's wait, which then throws and ends the
            // run as FAILED.
            worker.interrupt();
            worker = null;
        }
    }

    @Override
    public synchronized void enqueue(InstallableResource installableResource) {
        queue.add(installableResource);
    }

    @Override
    public synchronized void clear() {
        queue.clear();
    }

    @Override
    public synchronized List<InstallableResource> getQueue() {
        // A copy, so callers neither see later changes nor alter the queue.
        return new ArrayList<>(queue);
    }

    /**
     * A copy, which the caller may sort.
     */
    @Override
    public synchronized List<DatasetSource> getSources() {
        return new ArrayList<>(sources);
    }

    @Override
    public synchronized void cancelSelection() {
        selectionCancelled = true;
        // Wakes the worker waiting in chooseSource.
        notifyAll();
    }

    @Override
    public synchronized void selectSource(DatasetSource source) {
        // A null source leaves the worker waiting.
        selectedSource = source;
        notifyAll();
    }
}
