/*
 * Registers the app's two notification channels, a low-importance one for GPS and a
 * default-importance one for updates, with titles and descriptions from the app's string
 * resources. createNotificationBuilder picks the channel-aware builder where the platform has
 * channels.
 */
package de.valrovik.lib.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import app.resources.StringIds;
import de.valrovik.lib.app.AppRegistry;

/**
 * Owns the app's notification channels and creates the builders for them.
 */
public class RouteStore {

    /**
     * Creates the channels, or renames them after a locale change. Below API 26 there are no
     * channels.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void refresh() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        Context context = AppRegistry.getAppFacade().getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists keeps the channel and updates its name and
        // description, which is how refresh renames them after a locale change.
        manager.createNotificationChannel(createChannel(context, "channel_gps", StringIds.titleGPSNotification,
                StringIds.infoGPSNotification, NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(createChannel(context, "channel_update", StringIds.titleUpdateNotification,
                StringIds.infoUpdateNotification, NotificationManager.IMPORTANCE_DEFAULT));
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createChannel(Context context, String id, int name, int description, int importance) {
        // The name and description are resource ids resolved through the given context, so they
        // follow its current locale.
        NotificationChannel channel = new NotificationChannel(id, context.getString(name), importance);
        channel.setDescription(context.getString(description));
        return channel;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder createNotificationBuilder(Context context, String channelId) {
        // Below API 26 the builder takes no channel, so channelId is ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return new Notification.Builder(context);
        return new Notification.Builder(context, channelId);
    }
}
