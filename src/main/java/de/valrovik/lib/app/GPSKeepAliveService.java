/*
 * Foreground service that keeps the process running for location updates while no activity is
 * started. ValrovikApplication.updateLocationService starts it when updates are on and no activity
 * is started, and stops it once one starts. onStartCommand posts the ongoing notification built
 * from the RouteStore; removing the task stops the service and asks the facade to end the process.
 */
package de.valrovik.lib.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.resources.DrawableRes;
import app.resources.StringIds;
import de.valrovik.lib.ui.activity.ReturnToAppActivity;

public class GPSKeepAliveService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started and stopped.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Intent returnToActivity = new Intent(this, ReturnToAppActivity.class);
        returnToActivity.setAction(Intent.ACTION_VIEW);
        // Tapping the notification opens ReturnToAppActivity with ACTION_VIEW. API 31+ needs a
        // mutability flag.
        PendingIntent action = PendingIntent.getActivity(this, 0, returnToActivity, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = AppRegistry.getAppFacade().getRouteStore().createNotificationBuilder(this, "channel_gps").
                setSmallIcon(DrawableRes.ic_app).setContentTitle(getString(StringIds.titleGPSNotification)).
                setContentText(getString(StringIds.infoGPSServiceActive)).
                setContentIntent(action).build();
        // Notification id 1 is reused on each start, so repeated starts replace the same
        // notification.
        startForeground(1, notification);
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
        AppRegistry.getAppFacade().stopServices();
    }
}
