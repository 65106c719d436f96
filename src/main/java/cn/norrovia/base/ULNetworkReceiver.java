/*
 * Keeps at most one connectivity receiver alive through the static field. register creates and
 * registers it only when none exists; unregister removes it and clears the field, so a later
 * register works again. Each broadcast is forwarded unchanged as the Intent of an event-bus post.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import ul.event.bus.ULEventBus;

/** Posts "eventOnNetworkChanged" on each connectivity change while registered. */
public class ULNetworkReceiver extends BroadcastReceiver {
    private static ULNetworkReceiver receiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        ULEventBus.getInstance().postEvent("eventOnNetworkChanged", intent);
    }

    @SuppressWarnings("deprecation")
    public static void register(Activity activity) {
        if (receiver == null) {
            receiver = new ULNetworkReceiver();
            activity.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static void unregister(Activity activity) {
        if (receiver != null) {
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
