package de.valrovik.lib;

import android.content.Context;

import app.core.common.data.source.DatasetSource;
import app.core.install.data.model.InstallableResource;
import de.valrovik.lib.app.ResourceInstaller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Installs the queued resources one after the other on a worker thread. The error listeners hear
 * the install states: RUNNING when the worker starts, INSTALLING before each resource, FAILED with
 * the cause, and DONE once the queue is empty.
 */
public class DefaultResourceInstaller implements ResourceInstaller {

    private final Context context;
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final List<InstallableResource> queue = new ArrayList<>();
    private final List<DatasetSource> sources = new ArrayList<>();
    private DatasetSource selectedSource;
    private boolean selectionCancelled = false;
    private Thread worker;

    public DefaultResourceInstaller(Context context) {
        this.context = context;
    }

    private void notifyState(InstallState state, Throwable cause) {
        for (ErrorListener listener : errorListeners) {
            listener.onInstallError(state, cause);
        }
    }

    private synchronized InstallableResource next() {
        return queue.isEmpty() ? null : queue.remove(0);
    }

    private void runQueue() {
        notifyState(InstallState.RUNNING, null);
        InstallableResource resource;
        while ((resource = next()) != null) {
            notifyState(InstallState.INSTALLING, null);
            for (StateListener listener : stateListeners) {
                listener.onStateChanged(resource.getType(), resource.getName());
            }
            try {
                resource.install(context);
            } catch (Exception e) {
                notifyState(InstallState.FAILED, e);
                return;
            }
        }
        notifyState(InstallState.DONE, null);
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
        errorListeners.add(errorListener);
    }

    @Override
    public void removeErrorListener(ErrorListener errorListener) {
        errorListeners.remove(errorListener);
    }

    @Override
    public synchronized void start() {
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
    }

    @Override
    public synchronized void selectSource(DatasetSource source) {
        selectedSource = source;
    }
}
