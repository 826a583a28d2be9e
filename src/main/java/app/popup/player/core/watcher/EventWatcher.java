/*
 * Registers a receiver for screen-off and user-present broadcasts on the given context and
 * forwards each one to the listener. startWatch and stopWatch must be paired, because
 * unregistering a receiver that isn't registered throws IllegalArgumentException. listener must be
 * set before the first broadcast arrives.
 */
package app.popup.player.core.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells a popup service when the screen goes off and when the user is back (unlocked).
 */
public class EventWatcher {

    public interface Listener {
        void onScreenOff();

        void onUserPresent();
    }

    public Context context;
    public Listener listener;
    public InnerWatcher innerWatcher;

    public EventWatcher(Context context) {
        this.context = context;
    }

    public void startWatch() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, so the
        // registration has to happen in code.
        context.registerReceiver(innerWatcher, filter);
    }

    public void stopWatch() {
        context.unregisterReceiver(innerWatcher);
    }

    public class InnerWatcher extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                listener.onUserPresent();
            }
        }
    }
}
