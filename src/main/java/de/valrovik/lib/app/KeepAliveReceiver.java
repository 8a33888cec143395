package de.valrovik.lib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the screen going off as the start of keep-alive activity and the screen coming on as its
 * end; it must be registered with register to receive them.
 */
public class KeepAliveReceiver extends BroadcastReceiver {

    /**
     * Both methods are called on the main thread, where broadcasts to a receiver registered
     * without a handler arrive.
     */
    public interface Callback {
        void onInactive();

        void onActive();
    }

    private final Callback callback;

    public KeepAliveReceiver(Callback callback) {
        this.callback = callback;
    }

    /**
     * Screen broadcasts are only delivered to receivers registered at runtime.
     */
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        // The receiver stays registered until unregisterReceiver is called on this same context.
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            callback.onActive();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            callback.onInactive();
        }
    }
}
