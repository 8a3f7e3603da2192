/*
 * Tracks connectivity from system broadcasts. When a network returns after a loss, it asks the app
 * service to fetch an access token again. Every broadcast that is not the initial sticky one is
 * also reported to the system event tracker.
 */
package com.syvinor.shake.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.syvinor.shake.internal.utils.NetworkUtils;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so the first-receive seeding and the last known state are shared by every receiver
     * instance in the process.
     */
    private static boolean firstReceive = true;
    private static boolean connected = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (firstReceive) {
            firstReceive = false;
            connected = NetworkUtils.isConnected(context);
        }

        int type = NetworkUtils.getNetworkType(context);
        if (!isInitialStickyBroadcast()) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // A non-zero network type counts as connected. The token fetch runs only on the
                // change from disconnected to connected, not on every broadcast while online.
                if (type != 0 && !connected) {
                    connected = true;
                    AppService service = ServiceRegistry.getAppService();

                    service.fetchAccessToken(SdkState.getReportToken(), SdkState.getUserEmail());
                } else if (type == 0) {
                    connected = false;
                }
            }
            ServiceRegistry.getSystemEventTracker().onConnectivityChanged();
        }
    }
}
