/*
 * Applies one network event to RadioService.activeNetwork. NetworkMonitorCallback posts these
 * tasks to mainHandler. Kind 0 is a network that became available, and any other kind is a lost
 * network. A change to activeNetwork calls scheduleRetry only while the service is started, so a
 * running stream reconnects over the new path and a stopped one stays idle.
 */
package app.radio.stream;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

import one.kessel.kmcomm.radio.RadioService;

public final class NetworkChangeTask implements Runnable {
    public final int kind;
    public final RadioService radio;
    public final Network network;
    public void run() {
        switch (this.kind) {
            case 0: {
                                    final RadioService radio = this.radio;

                                    // Intrinsics.areEqual tolerates null, so the first available
                                    // network after a loss always counts as a change. A repeated
                                    // callback for the network already active does nothing.
                                    if (!Intrinsics.areEqual(radio.activeNetwork, this.network)) {
                                        radio.activeNetwork = this.network;
                                        if (radio.started) {
                                            radio.scheduleRetry();
                                        }
                                    }
                                    return;
            }
            default: {
                                    final RadioService radio = this.radio;

                                    // Losing any network other than the active one is ignored.
                                    // Only losing the path in use clears activeNetwork and can
                                    // trigger a retry.
                                    if (Intrinsics.areEqual(radio.activeNetwork, this.network)) {
                                        radio.activeNetwork = null;
                                        if (radio.started) {
                                            radio.scheduleRetry();
                                        }
                                    }
                                    return;
            }
        }
    }
    public NetworkChangeTask(RadioService radioService, Network network, int kind) {
        this.kind = kind;
        this.radio = radioService;
        this.network = network;
    }
}
