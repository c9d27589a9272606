/*
 * Receives connectivity callbacks and hands each one to mainHandler as a NetworkChangeTask: kind 0
 * for onAvailable and kind 1 for onLost. activeNetwork is then updated by tasks that run there one
 * after another in arrival order.
 */
package app.radio.stream;

import android.net.ConnectivityManager;
import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

import one.kessel.kmcomm.radio.RadioService;

public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public final RadioService service;
    public NetworkMonitorCallback(RadioService radioService) {
        super();
        this.service = radioService;
    }

    public void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "n");
        final RadioService service = this.service;
        service.mainHandler.post(new NetworkChangeTask(service, network, 0));
    }

    public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "n");
        final RadioService service = this.service;
        service.mainHandler.post(new NetworkChangeTask(service, network, 1));
    }
}
