/*
 * Lists the app and map updates known to the StorageManager and lets the user inspect and install
 * them; static helpers also post or cancel the update notification and show rate-limited toasts. A
 * private Loader listens to the storage manager, keeps one UpdateItem per update type and delivers
 * the list to onLoadFinished, which filters and sorts it into the adapter. startCount is shared by
 * all instances and counts onStart and onStop, so notifications are suppressed while any instance
 * is started. Install and permission requests go out through StorageManager and come back through
 * onActivityResult with the request codes below.
 */
package de.valrovik.lib.ui.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.TaskStackBuilder;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringIds;
import app.base.update.client.model.UpdateInfo;
import app.base.update.client.model.UpdateState;

import de.valrovik.lib.LocaleHelper;
import de.valrovik.lib.StorageManager;
import de.valrovik.lib.app.AppRegistry;
import de.valrovik.lib.ui.AppBaseActivity;
import de.valrovik.lib.ui.UpdateDialogFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UpdateActivity extends AppBaseActivity implements LoaderManager.LoaderCallbacks<List<UpdateActivity.UpdateItem>>, AdapterView.OnItemClickListener, StorageManager.InstallListener, StorageManager.StateListener
{
    private static final String TAG = UpdateActivity.class.getSimpleName();
    /**
     * Together with TAG this identifies the single update notification, so each notify replaces it
     * and cancelNotification removes it.
     */
    private static final int NOTIFY_ID = 1;
    private static final int LOADER_ID = 1;
    /**
     * Update type ids compared against the ids in storage manager callbacks; the adapter sort puts
     * the app entry (1) before the map entry (2).
     */
    private static final int UPDATE_APP = 1;
    private static final int UPDATE_MAP = 2;
    private static final int REQUEST_INSTALL = 6;
    private static final int REQUEST_INSTALL_PERMISSION = 7;
    /**
     * Earliest time in milliseconds at which the next toast may appear.
     */
    private static long lastToastTime = 0;

    /**
     * Static, so it counts started instances across the process rather than per activity.
     */
    private static int startCount = 0;

    private ProgressBar progressBar;
    private UpdateAdapter   adapter;
    private UpdateDialogFragment infoDialog;
    private boolean showAll;

    private static Notification.Builder getUpdateNotificationBuilder(Context context)
    {
        return AppRegistry.getAppFacade().getRouteStore().createNotificationBuilder(context, "channel_update");
    }

    /**
     * True only for the intent built by createUpdatePendingIntent: ACTION_VIEW plus the notified
     * extra set to true.
     */
    private boolean isNotifiedIntent(Intent i)
    {
        return i!=null
                && Intent.ACTION_VIEW.equals(i.getAction())
                && i.getBooleanExtra("notified", false);
    }

    private static NotificationManager getNotificationManager()
    {
        return (NotificationManager)AppRegistry.getAppFacade().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static PendingIntent createUpdatePendingIntent(Context ctx)
    {
        Intent intent = new Intent(ctx, UpdateActivity.class).putExtra("notified", true)
                                                  .setAction(Intent.ACTION_VIEW);
        // The parent stack makes Back from the opened screen go to the declared parent activities
        // instead of leaving the app.
        TaskStackBuilder builder = TaskStackBuilder.from(ctx);
        builder.addParentStack(UpdateActivity.class);
        builder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching intent; FLAG_IMMUTABLE
        // keeps the receiving side from changing it.
        return builder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean isStarted()
    {
        return startCount > 0;
    }

    private static int getNotificationText(int type)
    {
        switch (type)
        {
            case UPDATE_APP:
                return StringIds.notifyUpdateApp;
            case UPDATE_MAP:
                return StringIds.notifyUpdateMap;
            default:
                return StringIds.notifyUpdateMany;
        }
    }

    private static void showToast(int messageId)
    {
        // Example: a toast at time T sets the limit to T+5000, so any other toast requested in the
        // next five seconds is dropped, whatever its message.
        if (lastToastTime < System.currentTimeMillis())
        {
            lastToastTime = System.currentTimeMillis()+5000;
            Toast.makeText(AppRegistry.getAppFacade().getContext(), messageId, Toast.LENGTH_LONG).show();
        }
    }

    /** Show a generic network error toast. */
    public static void showNetworkErrorToast()
    {
        showToast(StringIds.notifyNetworkError);
    }

    /** Show a No-Network toast. */
    public static void showNoNetworkToast()
    {
        showToast(StringIds.notifyNoNetwork);
    }

    /** Cancel the update notification. */
    public static void cancelNotification()
    {
        getNotificationManager().cancel(TAG, NOTIFY_ID);
    }

    /** Send an update notification, if the activity is not already started. */
    public static void notifyUpdate(int updateType)
    {
        if (isStarted())
        {
            // activity is actually visible, don't send alert
            return;
        }
        final Context ctx = AppRegistry.getAppFacade().getContext();
        // Unknown type values fall back to the generic many-updates text.
        Notification.Builder builder = buildUpdateNotification(ctx).setContentText(ctx.getString(getNotificationText(updateType)));

        getNotificationManager().notify(TAG, NOTIFY_ID, builder.build());
    }

    /** Send an update notification with the given count, if the activity is not already started. */
    public static void notifyUpdateCount(int count)
    {
        if (isStarted())
        {
            // activity is actually visible, don't send alert
            return;
        }
        final Context ctx = AppRegistry.getAppFacade().getContext();
        // setNumber attaches the count to the notification where the platform displays one.
        Notification.Builder builder = buildUpdateNotification(ctx)
                .setContentText(ctx.getString(StringIds.notifyUpdateMany))
                .setNumber(count);

        getNotificationManager().notify(TAG, NOTIFY_ID, builder.build());
    }

    private static Notification.Builder buildUpdateNotification(Context ctx)
    {
        // Cancelling the matching PendingIntent first makes the next call create a fresh one
        // instead of returning the previous token.
        createUpdatePendingIntent(ctx).cancel();
        PendingIntent updateIntent = createUpdatePendingIntent(ctx);

        // Auto-cancel removes the notification once the user taps it.
        Notification.Builder builder = getUpdateNotificationBuilder(ctx)
                .setContentTitle(ctx.getString(StringIds.updateAvailYes))
                .setContentIntent(updateIntent)
                .setAutoCancel(true)
                ;
        // Before Honeycomb only the app icon is set as small icon; later versions get a dedicated
        // small icon and the app icon as large bitmap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            builder.setSmallIcon(DrawableRes.ic_app);
        }
        else
        {
            Resources res = ctx.getResources();
            Drawable icon = res.getDrawable(DrawableRes.ic_app);

            Bitmap iconBitmap;
            if (icon instanceof BitmapDrawable)
            {
                iconBitmap = ((BitmapDrawable)icon).getBitmap();
            }
            else
            {
                // Drawables that are not bitmaps are decoded from the resource; that can return
                // null, and then no large icon is set.
                iconBitmap = BitmapFactory.decodeResource(res, DrawableRes.ic_app);
            }
            builder.setSmallIcon(DrawableRes.ic_notify_update);
            if (iconBitmap!=null)
            {
                builder.setLargeIcon(iconBitmap);
            }
        }
        return builder;
    }

    @Override
    public android.support.v4.content.Loader<List<UpdateItem>> onCreateLoader(int id, Bundle args)
    {
        // The loader reads the same StorageManager the activity listens to.
        return new UpdateLoader(this, getAppFacade().getStorageManager());
    }

    @Override
    public void onUpdateStateChanged(int id, UpdateState state)
    {
        final StorageManager storage = getAppFacade().getStorageManager();
        // Only a verified map update that the storage manager does not block opens the dialog;
        // other ids and states do nothing here.
        if (id == UPDATE_MAP && state.getStatus()== UpdateState.Status.Verified && !storage.isUpdateBlocked())
        {
            final Dialog dialog = infoDialog.getDialog();
            // getDialog is null while the fragment is not showing, which counts as not shown.
            if (dialog==null || !dialog.isShowing())
            {
                // don't show dialog, if it is already shown
                infoDialog.setUpdate(id, state, storage.getUpdateInfo(id));
                infoDialog.show(getSupportFragmentManager(), "UpdateInfoDialog");

                // Called only when the dialog was actually shown here.
                storage.markNotified();
            }
        }
    }

    @Override
    public void onInstallPermissionRequired(int id)
    {
        if (id == UPDATE_APP)
        {
            final StorageManager storage = getAppFacade().getStorageManager();
            // REQUEST_INSTALL_PERMISSION is the request code that onActivityResult checks to decide
            // whether to finish.
            storage.requestInstallPermission(this, REQUEST_INSTALL_PERMISSION);
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<UpdateItem>> loader, List<UpdateItem> items)
    {
        progressBar.setVisibility(View.GONE);
        // With change notification off, clear, add and sort don't each refresh the list;
        // notifyDataSetChanged at the end does it once.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        for (UpdateItem item : items)
        {
            // When opened from the notification only entries with an available update are listed;
            // otherwise every known update is.
            if (showAll || item.getInfo().isUpdateAvailable())
            {
                adapter.add(item);
            }
        }
        adapter.sort(new Comparator<UpdateItem>()
        {
            @Override
            public int compare(UpdateItem lhs, UpdateItem rhs)
            {
                // if both are null, they are the same
                if (lhs==null && rhs==null)
                {
                    return 0;
                }
                // sort null before non-null
                if (rhs==null)
                {
                    return 1;
                }
                if (lhs==null)
                {
                    return -1;
                }
                // Non-null items are ordered by type id, so the app entry comes before the map
                // entry.
                return lhs.getType() - rhs.getType();
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInstallRequested(int id, String url, String version)
    {
        if (id == UPDATE_APP)
        {
            final StorageManager storage = getAppFacade().getStorageManager();
            // REQUEST_INSTALL marks the install result, and onActivityResult reports it back as
            // installFinished.
            storage.startInstall(this, url, version, REQUEST_INSTALL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_INSTALL_PERMISSION)
        {
            final StorageManager storage = getAppFacade().getStorageManager();
            // If the user comes back without the install permission, the screen closes; otherwise
            // it stays open.
            if (!storage.canInstall())
            {
                this.finish();
            }
            return;
        }
        if (requestCode == REQUEST_INSTALL)
        {
            getAppFacade().getStorageManager().installFinished();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_update);

        setupActionBar();

        // Notification launches show only pending updates and no check action; other launches show
        // everything.
        showAll = !isNotifiedIntent(getIntent());

        progressBar = findViewById(IdRes.busy);
        // Visible until the loader delivers its first list.
        progressBar.setVisibility(View.VISIBLE);

        final ListView list = findViewById(IdRes.list);
        adapter = new UpdateAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        final LoaderManager manager = getSupportLoaderManager();
        manager.initLoader(LOADER_ID, null, this);
        // forceLoad runs onForceLoad, which registers the loader's listeners and starts an update
        // check.
        manager.getLoader(LOADER_ID).forceLoad();

        // Reuses a dialog fragment the fragment manager restored, for example after rotation, so
        // the tag never gets two instances.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("UpdateInfoDialog");
        infoDialog = dialog==null
                ? new UpdateDialogFragment()
                : (UpdateDialogFragment) dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!isNotifiedIntent(getIntent()))
        {
            getMenuInflater().inflate(MenuRes.update, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        final UpdateItem item = adapter.getItem(position);
        if (item != null)
        {
            infoDialog.setUpdate(item.getType(), item.getState(), item.getInfo());
            // An already added dialog only gets the new data; show is skipped for it.
            if (!infoDialog.isAdded())
            {
                infoDialog.show(getSupportFragmentManager(), "UpdateInfoDialog");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == IdRes.actionCheck)
        {
            StorageManager storage = getAppFacade().getStorageManager();
            // Resets the check state, then forces a load, which registers listeners and starts a
            // new check through onForceLoad.
            storage.resetUpdateCheck();
            getSupportLoaderManager().getLoader(LOADER_ID).forceLoad();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the check action as handled.
        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        final StorageManager storage = getAppFacade().getStorageManager();
        storage.addInstallListener(this);
        storage.addStateListener(this);
        // Listeners are added here and removed in onStop, so state and install callbacks only
        // reach a started activity.
        startCount ++;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        final StorageManager storage = getAppFacade().getStorageManager();
        storage.removeStateListener(this);
        storage.removeInstallListener(this);
        // Guarded so the shared count never drops below zero.
        if (startCount > 0)
        {
            startCount --;
        }
    }

    @Override
    public void onInstallFinished(int id)
    {
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<UpdateItem>> loader)
    {
        // Same batching as onLoadFinished, leaving an empty list.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Loader that runs no background work. It mirrors StorageManager info and state callbacks into
     * a list with one item per update type and delivers that list on each change while the loader
     * is started. items stays null until the first callback, so nothing is delivered before then.
     */
    private static class UpdateLoader extends android.support.v4.content.Loader<List<UpdateItem>> implements StorageManager.InfoListener, StorageManager.StateListener
    {
        private final StorageManager source;
        private List<UpdateItem> items;
        private boolean listening;

        public UpdateLoader(Context context, StorageManager source)
        {
            super(context);
            this.source = source;
            items = null;
            listening = false;
        }

        /**
         * Linear search by type; both callers create the list first, so items is not null here.
         */
        private UpdateItem findUpdateById(int id)
        {
            for (UpdateItem i: items)
            {
                if (i.getType() == id)
                {
                    return i;
                }
            }
            return null;
        }

        private void registerListeners()
        {
            // A list built earlier is delivered again at once when loading restarts.
            if (items!=null)
            {
                deliverList(items);
            }

            // The flag keeps repeated starts and forced loads from registering this loader twice.
            if (!listening)
            {
                source.addInfoListener(this);
                source.addStateListener(this);
                listening = true;
            }
        }

        @Override
        public void onUpdateStateChanged(int id, UpdateState state)
        {
            if (items==null)
            {
                items = new ArrayList<>();
            }
            UpdateItem item = findUpdateById(id);
            if (item == null)
            {
                // A state for an unknown type creates an item with empty info until onUpdateInfo
                // fills it in.
                items.add(new UpdateItem(id, UpdateInfo.createEmpty(), state));
            }
            else
            {
                item.setState(state);
            }
            // This is the loader's own started state; while stopped, changes are only stored.
            if (isStarted())
            {
                deliverList(items);
            }
        }

        @Override
        public void onUpdateInfo(int id, UpdateInfo result)
        {
            if (items==null)
            {
                items = new ArrayList<>();
            }
            UpdateItem item = findUpdateById(id);
            if (item == null)
            {
                // A new type gets a state derived from the info: UpdateAvailable when an update
                // exists, Idle otherwise.
                UpdateState.Status status = result.isUpdateAvailable()
                              ? UpdateState.Status.UpdateAvailable
                              : UpdateState.Status.Idle;
                items.add(new UpdateItem(id, result, new UpdateState(status)));
            }
            else
            {
                item.setInfo(result);
            }
            if (isStarted())
            {
                deliverList(items);
            }
        }

        @Override
        protected void onForceLoad()
        {
            registerListeners();
            // A forced load also starts a check for updates.
            source.checkForUpdates();
        }


        @Override
        protected void onReset()
        {
            // Unregisters and drops the list, so the next start waits for fresh callbacks.
            if (listening)
            {
                source.removeInfoListener(this);
                source.removeStateListener(this);
                listening = false;
            }
            items = null;
        }

        @Override
        protected void onStartLoading()
        {
            registerListeners();
        }

        public void deliverList(List<UpdateItem> updates)
        {
            // Wraps the list in a read-only view; the loader keeps the list itself and goes on
            // changing it.
            super.deliverResult(Collections.unmodifiableList(updates));
        }
    }

    private static class UpdateAdapter extends ArrayAdapter<UpdateItem>
    {
        private final LayoutInflater inflater;
        private final Locale locale;
        private final DateFormat dateFormat;

        public UpdateAdapter(Context ctx)
        {
            // Resource 0 is never used because getView inflates row_update itself.
            super(ctx, 0);
            inflater = LayoutInflater.from(ctx);
            locale = LocaleHelper.getLocale(ctx.getResources());
            // Dates use the locale from LocaleHelper with medium date and time style.
            dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        }

        private TextView findTextView(View row, int viewId)
        {
            return row.findViewById(viewId);
        }

        private String formatDate(long timestamp)
        {
            return dateFormat.format(new Date(timestamp));
        }

        private void bindRow(UpdateItem item, View row)
        {
            final TextView typeView = findTextView(row, IdRes.updateType);
            final TextView availView = findTextView(row, IdRes.updateAvail);
            final TextView lastCheckedLabelView = findTextView(row, IdRes.labelLastChecked);
            final TextView lastCheckedView = findTextView(row, IdRes.updateLastChecked);
            final TextView sizeLabelView = findTextView(row, IdRes.labelSize);
            final TextView sizeView = findTextView(row, IdRes.updateSize);
            final int id = item.getType();
            switch (id)
            {
                case UPDATE_APP:
                    typeView.setText(StringIds.updateTypeApp);
                    break;
                case UPDATE_MAP:
                    typeView.setText(StringIds.updateTypeMap);
                    break;
                default:
                    typeView.setText(StringIds.updateTypeOther);
            }

            boolean hasDate = true;
            boolean hasSize = false;

            UpdateInfo info = item.getInfo();
            // Three cases: an available update shows status, last check date and size; a checked
            // item without an update shows the date only; an unchecked item hides both date and
            // size.
            if (info.isUpdateAvailable())
            {
                // update available

                int stringId;
                // Downloaded shares the downloading text, and DownloadFailure and
                // VerificationFailure share the download failure text.
                switch (item.getState().getStatus())
                {
                    case Downloading:
                    case Downloaded:
                        stringId = StringIds.updateDownloading;
                        break;
                    case InstallationCancelled:
                        stringId = StringIds.updateCancelInstall;
                        break;
                    case InstallationFailure:
                        stringId = StringIds.updateFailInstall;
                        break;
                    case Installing:
                        stringId = StringIds.updateInstalling;
                        break;
                    case DownloadFailure:
                    case VerificationFailure:
                        stringId = StringIds.updateFailDownload;
                        break;
                    case Verifying:
                        stringId = StringIds.updateVerifying;
                        break;
                    case Verified:
                        stringId = StringIds.updateVerified;
                        break;
                    case UpdateAvailable:
                    default:
                        stringId = StringIds.updateAvailYes;
                        break;
                }
                availView.setText(stringId);

                lastCheckedView.setText(formatDate(info.getLastChecked()));
                sizeView.setText(LocaleHelper.formatSize(info.getSize(), locale));
                hasSize = true;
            }
            else if (item.getInfo().hasBeenChecked())
            {
                availView.setText(StringIds.updateAvailNo);
                lastCheckedView.setText(formatDate(info.getLastChecked()));
            }
            else
            {
                availView.setText(StringIds.updateAvailUnknown);
                hasDate = false;
            }

            lastCheckedLabelView.setVisibility(hasDate? View. VISIBLE: View.GONE);
            lastCheckedView.setVisibility(hasDate? View. VISIBLE: View.GONE);
            sizeLabelView.setVisibility(hasSize? View. VISIBLE: View.GONE);
            sizeView.setVisibility(hasSize? View. VISIBLE: View.GONE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                // Rows are reused when convertView is given, so bindRow must set every text and
                // visibility it touches.
                convertView = inflater.inflate(LayoutRes.row_update, parent, false);
            }
            UpdateItem item = getItem(position);
            bindRow(item, convertView);
            return convertView;
        }
    }

    /**
     * One entry per update type; the loader replaces info and state as StorageManager callbacks
     * arrive.
     */
    public static class UpdateItem
    {
        private final int type;
        private UpdateInfo info;
        private UpdateState state;

        public UpdateItem(int type, UpdateInfo info, UpdateState state)
        {
            this.type = type;
            this.info = info;
            this.state = state;
        }

        public UpdateInfo getInfo()
        {
            return info;
        }

        public int getType()
        {
            return type;
        }

        public UpdateState getState()
        {
            return state;
        }

        public void setInfo(UpdateInfo info)
        {
            this.info = info;
        }

        public void setState(UpdateState state)
        {
            this.state = state;
        }
    }
}
