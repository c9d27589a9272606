/*
 * Follow-ups posted to mainHandler after an SDP failure or a finished status request. Kind 0 takes
 * the generation from the observer that failed and retries only if that attempt is still current
 * and the service is started. The other kind always clears the pending flag, then stores the count
 * and notifies the listener unless the service was destroyed.
 */
package app.radio.stream;

import one.kessel.kmcomm.radio.RadioService;

/**
 * Main-thread follow-ups: kind 0 retries after an SDP failure, and any other kind delivers the
 * listener count (null when the request failed) to the state listener.
 */
public final class ReconnectTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final RadioService radio;
    public void run() {
        switch (this.kind) {
            case 0: {
                                    // The generation belongs to the observer that failed. For
                                    // example, an observer from generation 3 failing after
                                    // generation 4 has started is ignored.
                                    final int failedGeneration = ((SdpFailureObserver)this.payload).generation;
                                    final RadioService radio = this.radio;
                                    if (failedGeneration != radio.generation || !radio.started) {
                                        return;
                                    }
                                    radio.scheduleRetry();
                                    return;
            }
            default: {
                                    // A null count from a failed request is stored as it is, so it
                                    // replaces the previous count instead of leaving a stale one.
                                    final Integer listenerCount = (Integer)this.payload;
                                    final RadioService radio = this.radio;
                                    // statusRequestPending is cleared before the destroyed check,
                                    // so it never stays set after this runs.
                                    radio.statusRequestPending = false;
                                    if (radio.destroyed) {
                                        return;
                                    }
                                    radio.listenerCount = listenerCount;
                                    final MenuActionHandler listener = radio.stateListener;
                                    if (listener != null) {
                                        // The listener is called after listenerCount is updated,
                                        // so it reads the new value.
                                        listener.execute();
                                    }
                                    return;
            }
        }
    }
    public ReconnectTask(SdpFailureObserver observer, RadioService radioService) {
        this.kind = 0;
        this.payload = observer;
        this.radio = radioService;
    }

    public ReconnectTask(RadioService radioService, Integer payload) {
        this.kind = 1;
        this.radio = radioService;
        this.payload = payload;
    }
}
