/*
 * Contract for a queue-based installer of datasets, fonts and other resources: callers enqueue
 * InstallableResource items, start and stop processing, and follow progress and state through
 * StateListener and failures through ErrorListener. When several dataset sources exist, the choice
 * is settled through selectSource or cancelSelection. ValrovikApplication creates a
 * DefaultResourceInstaller and clears its queue on close.
 */
package de.valrovik.lib.app;

import java.util.List;

import app.core.common.data.source.DatasetSource;
import app.core.install.data.model.InstallableResource;

public interface ResourceInstaller {

    interface StateListener {

        void onProgress(ResourceType resourceType, String name, int progress);

        void onStateChanged(ResourceType resourceType, String name);
    }

    enum ResourceType {
        DATASET, FONT, OTHER
    }

    enum InstallState {
        PENDING, RUNNING, INSTALLING, UNINSTALLING, DONE, FAILED, USERINTERVENTION
    }

    interface ErrorListener {

        public void onInstallError(
                InstallState state, Throwable e);
    }

    void addStateListener(StateListener stateListener);

    void removeStateListener(StateListener stateListener);

    void addErrorListener(ErrorListener errorListener);

    void removeErrorListener(ErrorListener errorListener);

    void start();

    void stop();

    void enqueue(InstallableResource installableResource);

    void clear();

    List<InstallableResource> getQueue();

    /**
     * The dataset sources the user can choose from.
     */
    List<DatasetSource> getSources();

    void cancelSelection();

    void selectSource(DatasetSource source);

}
