/*
 * Base SDP observer for one connection attempt. Its success callbacks do nothing, and both failure
 * callbacks post ReconnectTask kind 0 to mainHandler, passing the observer itself so the task can
 * read its generation. It is used directly for setRemoteDescription. Subclasses override the
 * success callbacks, while the final failure handlers stay shared.
 */
package app.radio.stream;

import kotlin.jvm.internal.Intrinsics;
import livekit.org.webrtc.SdpObserver;
import livekit.org.webrtc.SessionDescription;

import one.kessel.kmcomm.radio.RadioService;

public class SdpFailureObserver implements SdpObserver {
    public final RadioService radio;
    public final int generation;
    public SdpFailureObserver(RadioService radioService, int generation) {
        super();
        this.radio = radioService;
        this.generation = generation;
    }

    public void onCreateSuccess(SessionDescription sessionDescription) {
        Intrinsics.checkNotNullParameter(sessionDescription, "s");
    }

    public void onSetSuccess() {
    }

    public final void onCreateFailure(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        final RadioService radio = this.radio;
        radio.mainHandler.post(new ReconnectTask(this, radio));
    }

    public final void onSetFailure(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        final RadioService radio = this.radio;
        radio.mainHandler.post(new ReconnectTask(this, radio));
    }
}
