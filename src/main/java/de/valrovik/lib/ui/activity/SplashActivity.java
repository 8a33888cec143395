package de.valrovik.lib.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.common.data.source.DatasetSource;
import app.executor.MainThreadExecutor;
import app.core.platform.ExecutorProvider;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringIds;

import de.valrovik.lib.LocationListener;
import de.valrovik.lib.NoAccessException;
import de.valrovik.lib.app.AppFacade;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.app.ResourceInstaller;
import de.valrovik.lib.settings.SettingsStore;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.DatasetSourceDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipException;

/**
 * Startup activity. Performs a basic setup of the app, which takes some time (resource copying,...). Therefore this splash screen will be shown
 */
public class SplashActivity extends AppBaseActivity implements DatasetSourceDialog.DatasetSelectionListener, SettingsStore.InstallCheckListener {

    /** Bundle key of the remaining splash delay. */
    private static final String SETUP_REMAINING = "remaining.delay";
    /** Bundle key of the setup state flags. */
    private static final String SETUP_STATE = "state";
    /** Default minimum splash delay in milliseconds. */
    private static final int DEFAULT_DELAY = 5000;
    /**
     * Setup state bit flags, OR-ed together in one int and saved in the instance state bundle; 0
     * means nothing has happened yet.
     */
    private static final int SETUP_UNFINISHED = 0;
    private static final int LOCATION_REQUESTED = 1;
    private static final int LOCATION_READY = 2;
    private static final int INSTALL_STARTED = 4;
    private static final int INSTALL_DONE = 8;
    /**
     * Set on an installer failure; it stops the waiting loop and makes the finish handler show the
     * error dialog instead of opening the map.
     */
    private static final int SETUP_ONERROR = 0x10;

    private View progressContainer;
    private ProgressBar progressBar;
    private TextView statusText;
    private SetupTask setupTask;
    private DatasetSourceDialog sourceSelector;

    /**
     * Sets up needed application resources. This is done in an {@link AsyncTask} in order to do time consuming work in a background thread.
     */
    @SuppressLint("StaticFieldLeak")
    private static class SetupTask extends AsyncTask<Void, Integer, Void> implements ResourceInstaller.ErrorListener, ResourceInstaller.StateListener, LocationListener.ReadyListener {

        /** Determines if the loading process has finished. */
        private boolean finished;
        /**
         * Set once the location listener reports ready; the loop keeps waiting until both this and
         * finished are true.
         */
        private boolean ready;
        /**
         * Chooses install or uninstall wording for the status text; it starts true so the first
         * status reads as installing.
         */
        private boolean installing;
        /** The callback that will be notified when the loading has finished. */
        private final OnFinishedListener callback;
        /** Mainly used to install dataset and fonts */
        private final ResourceInstaller installer;
        /** Mainly used to access location listener */
        private final AppFacade component;
        /** Current loading step. It is advanced every 100 ms in order to ensure a minimum splash screen delay. */
        private int step;
        /** Total number of steps. */
        private final int totalSteps;
        /**
         * Starts as the generic failure text, which is kept when a failure cause matches none of
         * the known exception types.
         */
        private String errorMessage;
        private final MainThreadExecutor uiHandler;
        /** The splash activity */
        private final SplashActivity activity;
        /** Setup state flags */
        private int state;
        /**
         * Last resource type shown, so a repeated progress event for the same type does not post
         * another status update to the UI.
         */
        private ResourceInstaller.ResourceType shownType;

        /**
         * Creates a new instance with the given remaining delay in milliseconds and the given setup state flags.
         */
        public SetupTask(OnFinishedListener onFinishedListener, SplashActivity activity, int remainingDelay, int state) {
            this.callback = onFinishedListener;
            this.installer = AppRegistry.getUiHandle().getResourceInstaller();
            this.component = AppRegistry.getAppFacade();
            this.uiHandler = ExecutorProvider.getMainExecutor();
            this.activity = activity;
            // One step per 100 ms of remaining delay, at least 1, so the loop always sleeps once;
            // e.g. 5000 ms gives 50 steps and 50 ms gives 1.
            this.totalSteps = Math.max(1, remainingDelay / 100);
            // Start by going through all steps
            this.step = 0;
            this.state = state;
            // Restored flags tell whether loading has finished and the location listener is
            // ready, as their events are not sent again
            this.finished = (state & INSTALL_DONE) != 0;
            this.ready = (state & LOCATION_READY) != 0;
            this.installing = true;
            this.errorMessage = activity.getString(StringIds.failureOther);
            this.shownType = ResourceInstaller.ResourceType.OTHER;
        }

        /**
         * Copy constructor: an AsyncTask can run only once, so each start needs a fresh task
         * carrying the previous step, flags, message and installing flag.
         */
        public SetupTask(SetupTask previous) {
            this.callback = previous.callback;
            this.installer = previous.installer;
            this.component = previous.component;
            this.uiHandler = previous.uiHandler;
            this.activity = previous.activity;
            this.totalSteps = previous.totalSteps;
            this.step = previous.step;
            this.state = previous.state;
            this.finished = previous.finished;
            this.ready = previous.ready;
            this.installing = previous.installing;
            this.errorMessage = previous.errorMessage;
            this.shownType = previous.shownType;
        }

        /**
         * Starts the installer on the first call. Once the installation is done, the location is requested once.
         */
        private void advance() {
            // The installer is started only while none of started, done or error is set. This
            // makes repeated calls from every progress tick harmless, and a restored state never
            // restarts an install that already ran.
            if ((state & (INSTALL_STARTED | INSTALL_DONE | SETUP_ONERROR)) == 0) {
                state |= INSTALL_STARTED;
                installer.start();
            } else if ((state & INSTALL_DONE) != 0 && (state & (LOCATION_REQUESTED | LOCATION_READY)) == 0) {
                state |= LOCATION_REQUESTED;
                component.getLocationListener().requestLocation();
            }
        }

        /**
         * Checks if the setup still has to wait for the installation or the location.
         *
         * @return true, if installation or location are not ready yet and no error occurred
         */
        private boolean isWaiting() {
            // Synchronized because finished, ready and state are written from listener callbacks
            // while the background loop reads them.
            synchronized (this) {
                return (!finished || !ready) && (state & SETUP_ONERROR) == 0;
            }
        }

        private void hideProgressView() {
            uiHandler.execute(new Runnable() {

                @Override
                public void run() {
                    activity.hideProgress();
                }
            });
        }

        /**
         * Runs on the caller's thread but touches views only through the main executor.
         */
        private void showStatus(ResourceInstaller.ResourceType type) {
            if (!shownType.equals(type)) {
                shownType = type;
                uiHandler.execute(new Runnable() {

                    @Override
                    public void run() {
                        activity.showStatusText(type, installing);
                    }
                });
            }
        }

        private void updateProgress(final int progress) {
            uiHandler.execute(new Runnable() {

                @Override
                public void run() {
                    activity.setProgressValue(progress);
                }
            });
        }

        private void refreshSelector() {
            uiHandler.execute(new Runnable() {

                @Override
                public void run() {
                    activity.refreshSourceList();
                }
            });
        }

        /**
         * Shows the currently installed resource type and its progress.
         */
        @Override
        public void onProgress(ResourceInstaller.ResourceType type, String resourceId, int progress) {
            showStatus(type);
            updateProgress(progress);
        }

        /**
         * Installer state messages only switch the status text; the message text itself is not
         * shown.
         */
        @Override
        public void onStateChanged(ResourceInstaller.ResourceType type, String message) {
            showStatus(type);
        }

        /**
         * Handles installer state changes: records completion or failure and updates the UI.
         *
         * @param error
         *         cause of a failure
         */
        @Override
        public void onInstallError(ResourceInstaller.InstallState state, Throwable error) {
            // The parameter named state hides the field, so the flags must be written as
            // this.state.
            synchronized (this) {
                switch (state) {
                    case DONE:
                        this.state |= INSTALL_DONE;
                        finished = true;
                        break;
                    case FAILED:
                        String msg;
                        Context context = AppRegistry.getAppFacade().getContext();
                        // The order matters: FileNotFoundException and ZipException are both
                        // IOExceptions and must be tested before the generic IOException branch.
                        if (error instanceof ZipException) {
                            msg = context.getString(StringIds.failureHierarchy);
                        } else if (error instanceof FileNotFoundException) {
                            msg = context.getString(StringIds.failureFileNotFound);
                        } else if (error instanceof SocketException || error instanceof UnknownHostException) {
                            msg = context.getString(StringIds.failureNetwork);
                        } else if (error instanceof NoAccessException) {
                            // The message is formatted with the target the exception reports.
                            msg = context.getString(StringIds.failureNoAccess, ((NoAccessException) error).getTarget());
                        } else if (error instanceof IOException) {
                            msg = context.getString(StringIds.failureIOException);
                        } else if (error instanceof InterruptedException) {
                            msg = context.getString(StringIds.failureCancelled);
                        } else {
                            msg = errorMessage;
                        }
                        errorMessage = msg;
                        this.state |= SETUP_ONERROR;
                        finished = true;
                        break;
                    case INSTALLING:
                        installing = true;
                        showStatus(ResourceInstaller.ResourceType.OTHER);
                        break;
                    case UNINSTALLING:
                        installing = false;
                        showStatus(ResourceInstaller.ResourceType.OTHER);
                        break;
                    case RUNNING:
                        hideProgressView();
                        break;
                    case USERINTERVENTION:
                        refreshSelector();
                        break;
                }
            }
        }

        /**
         * Sleeps in steps of 100 ms and publishes progress while the setup is still waiting or the minimum delay has not passed yet.
         *
         * @return null
         * @see #isWaiting()
         */
        @Override
        protected Void doInBackground(Void... params) {
            // The loop keeps going while the setup waits, or until the minimum splash delay has
            // passed, whichever lasts longer. Cancellation is checked only once per 100 ms tick.
            while (isWaiting() || step < totalSteps) {
                if (isCancelled()) {
                    break;
                }
                SystemClock.sleep(100);
                // The value is ignored; the tick only drives advance() on the main thread.
                publishProgress(0);
                step++;
            }
            return null;
        }

        /**
         * Starts this async process, using {@link AsyncTask#THREAD_POOL_EXECUTOR} in API level 11 or higher
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void start() {
            // From API 11 on, execute() is serial, so the thread pool keeps this long waiting loop
            // from blocking other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }

        /**
         * Returns the error message to been shown if any error occure on installing resources.
         *
         * @return error message
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        /**
         * Read from the main thread for saving and for the finish decision; it is not
         * synchronized.
         */
        public int getState() {
            return state;
        }

        @Override
        public void onLocationReady() {
            // Set the ready flag
            synchronized (this) {
                state |= LOCATION_READY;
                ready = true;
            }
        }

        /**
         * Unregisters all listeners.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            installer.removeErrorListener(this);
            installer.removeStateListener(this);
            // Undoes the registrations made in onPreExecute so a cancelled task stops receiving
            // callbacks and the next task does not get duplicate listeners.
            component.getLocationListener().removeReadyListener(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            installer.addErrorListener(this);
            installer.addStateListener(this);
            component.getLocationListener().addReadyListener(this);
            // The first advance() runs on the main thread before the loop starts, so the install
            // begins without waiting for the first 100 ms tick.
            advance();
        }

        @Override
        protected void onCancelled(Void result) {
            onCancelled();
        }

        /**
         * Post execute, this call the onFinished callback function.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The callback runs before the listeners are removed, so it sees the final state and
            // error message.
            callback.onFinished();
            installer.removeErrorListener(this);
            installer.removeStateListener(this);
            component.getLocationListener().removeReadyListener(this);
        }

        /**
         * Advances the setup on every published progress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            advance();
        }

        /**
         * Can be negative once the loop has run past totalSteps while waiting; the constructor
         * then clamps the restored delay to one step.
         */
        public int getRemainingDelay() {
            return (totalSteps - step) * 100;
        }

        /**
         * Callback interface, which will be invoked on finished loading.
         */
        public interface OnFinishedListener {

            /**
             * Callback method, which will be called on finished loading.
             */
            void onFinished();
        }
    }

    /**
     * Sorts in place: Network sources first, then File sources, then others. Inside each group the
     * most recently accessed come first, then the most recently modified, then by name.
     */
    private List<DatasetSource> getSortedSources() {
        List<DatasetSource> result = AppRegistry.getUiHandle().getResourceInstaller().getSources();
        Collections.sort(result, new Comparator<DatasetSource>() {
            @Override
            public int compare(DatasetSource lhs, DatasetSource rhs) {
                DatasetSource.SourceKind lhsKind = lhs.getKind();
                DatasetSource.SourceKind rhsKind = rhs.getKind();
                if (lhsKind != rhsKind) {
                    if (lhsKind == DatasetSource.SourceKind.Network) {
                        return -1;
                    } else if (rhsKind == DatasetSource.SourceKind.Network) {
                        return 1;
                    } else if (lhsKind == DatasetSource.SourceKind.File) {
                        return -1;
                    } else if (rhsKind == DatasetSource.SourceKind.File) {
                        return 1;
                    }
                }
                long lhsLastAccess = lhs.getLastAccess();
                long rhsLastAccess = rhs.getLastAccess();
                if (lhsLastAccess != rhsLastAccess) {
                    return lhsLastAccess > rhsLastAccess ? -1 : 1;
                }
                long lhsModification = lhs.getModificationTime();
                long rhsModification = rhs.getModificationTime();
                if (lhsModification != rhsModification) {
                    return lhsModification > rhsModification ? -1 : 1;
                }
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        return result;
    }

    private void showStatusText(ResourceInstaller.ResourceType type, boolean installing) {
        if (type == ResourceInstaller.ResourceType.FONT) {
            statusText.setText(installing ? StringIds.installFont : StringIds.uninstallFont);
            statusText.setVisibility(View.VISIBLE);
        } else if (type == ResourceInstaller.ResourceType.DATASET) {
            statusText.setText(installing ? StringIds.installDatasetInternal : StringIds.uninstallDatasetInternal);
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusText.setVisibility(View.GONE);
        }
        // Each status change resets the bar to indeterminate; the next progress value switches it
        // back to determinate.
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        progressContainer.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }

    private void setProgressValue(int progress) {
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(progress);
        // Progress can come in before any status text was shown, so the container is shown here
        // too.
        if (!progressContainer.isShown()) {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }

    private void refreshSourceList() {
        sourceSelector.setData(getSortedSources());
        // The dialog is shown only when isAdded() is false; otherwise the existing instance just gets
        // the new data.
        if (!sourceSelector.isAdded()) {
            sourceSelector.show(getSupportFragmentManager(), "SourceSelector");
        }
    }

    @Override
    public void attachDialog(DatasetSourceDialog dialog) {
        dialog.setData(getSortedSources());
    }

    @Override
    public void onInstallCheck(SettingsStore settings, boolean accessChanged) {
        settings.removeInstallCheckListener(this);
        // On API 28 and below, a change of access restarts the process: an alarm relaunches this
        // activity after 1000 ms, then the VM exits. Otherwise setup simply starts.
        if (accessChanged && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Restart the app after one second
            Intent intent = getIntent();
            // FLAG_CANCEL_CURRENT replaces any pending restart intent left from an earlier
            // attempt.
            PendingIntent restartIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
            System.exit(0);
        } else {
            setupTask.start();
        }
    }

    /**
     * Called when the activity is first created. Opens the map directly if the setup is already done, otherwise prepares the splash screen and the setup task.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_splash);
        // When setup is already done, setupTask stays null here; onStart still wraps it, so that
        // path depends on the activity finishing first.
        if (AppRegistry.getUiHandle().isActive()) {
            // Directly start when install process has finished
            openMap();
        } else {
            int remaining;
            int state;
            if (savedInstanceState != null) {
                // Missing keys fall back to a full 5000 ms delay and an unstarted setup.
                remaining = savedInstanceState.getInt(SETUP_REMAINING, DEFAULT_DELAY);
                state = savedInstanceState.getInt(SETUP_STATE, SETUP_UNFINISHED);
            } else {
                remaining = DEFAULT_DELAY;
                state = SETUP_UNFINISHED;
            }
            progressContainer = findViewById(IdRes.progBar);
            progressBar = findViewById(IdRes.progProgress);
            statusText = findViewById(IdRes.progKind);
            progressContainer.setVisibility(View.GONE);
            progressBar.setMax(100);
            progressBar.setIndeterminate(true);
            setupTask = new SetupTask(new FinishHandler(), this, remaining, state);
        }
        // The dialog instance is reused after a recreation so the selector that was showing is not
        // duplicated.
        android.support.v4.app.Fragment result = getSupportFragmentManager().findFragmentByTag("SourceSelector");
        sourceSelector = result == null ? new DatasetSourceDialog() : (DatasetSourceDialog) result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getAppFacade().getStoragePermission().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Open the main activity, which shows the maps.
     */
    private void openMap() {
        // Sync location and file information
        AppFacade component = getAppFacade();
        component.getLocationListener().sync();
        component.getStorageManager().sync();
        component.getTrackManager().loadLastTrack();
        component.getStorageManager().loadIndex();
        // Finishing before starting MapActivity removes the splash from the back stack.
        finish();
        startActivity(new Intent(this, MapActivity.class));
    }

    /**
     * Recreates the setup task from the saved state, unless onStart has already started the one
     * onCreate restored.
     *
     * @see #onSaveInstanceState(Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && setupTask.getStatus() == AsyncTask.Status.PENDING) {
            int remaining = savedInstanceState.getInt(SETUP_REMAINING, DEFAULT_DELAY);
            int state = savedInstanceState.getInt(SETUP_STATE, SETUP_UNFINISHED);
            setupTask = new SetupTask(new FinishHandler(), this, remaining, state);
        }
    }

    /**
     * Saves the {@link #setupTask} state.
     *
     * @see #onRestoreInstanceState(Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the delay still owed and the flags so a recreated activity resumes instead of
        // restarting the install or location request.
        outState.putInt(SETUP_REMAINING, setupTask.getRemainingDelay());
        outState.putInt(SETUP_STATE, setupTask.getState());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new task is built on every start because the one cancelled in onStop cannot be
        // executed again.
        setupTask = new SetupTask(setupTask);
        SettingsStore observable = getAppFacade().getStoragePermission();
        if (observable.isGranted(this)) {
            // Start the data loading process
            setupTask.start();
        } else {
            observable.addInstallCheckListener(this);
            // The setup starts later from onInstallCheck once access has been decided.
            observable.requestAccess(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stop the data loading process
        setupTask.cancel(true);
    }

    @Override
    public void onSelectionCancelled() {
        AppRegistry.getUiHandle().getResourceInstaller().cancelSelection();
    }

    @Override
    public void onDatasetChosen(DatasetSource source) {
        AppRegistry.getUiHandle().getResourceInstaller().selectSource(source);
    }

    private class FinishHandler implements SetupTask.OnFinishedListener {

        /**
         * Callback method, which will be called on finished loading. On failure an error dialog is shown which ends the app, otherwise the setup is marked as
         * done and the {@link MapActivity} is opened.
         */
        @Override
        public void onFinished() {
            // The error branch keeps the setup marked as not done, so the next launch runs the
            // setup again.
            if ((setupTask.getState() & SETUP_ONERROR) != 0) {
                new AlertDialog.Builder(SplashActivity.this) //
                        .setTitle(StringIds.titleSetupFailed) //
                        .setCancelable(false) //
                        .setMessage(setupTask.getErrorMessage()) //
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                                // The process is killed after finish so no partly set up state
                                // survives in memory.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).show();
            } else {
                AppRegistry.getUiHandle().open();
                openMap();
            }
        }
    }
}
