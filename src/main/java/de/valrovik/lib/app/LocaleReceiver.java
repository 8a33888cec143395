/*
 * Forwards system locale-change broadcasts to a single LocaleListener; the application uses it to
 * refresh its RouteStore.
 */
package de.valrovik.lib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class LocaleReceiver extends BroadcastReceiver {

    public interface LocaleListener {

        public void onLocaleChanged();
    }

    private final LocaleListener listener;

    public LocaleReceiver(LocaleListener listener) {
        this.listener = listener;
    }

    public void registerFor(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // The filter holds only ACTION_LOCALE_CHANGED, and onReceive still checks the action
        // before calling the listener.
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            listener.onLocaleChanged();
        }
    }
}
