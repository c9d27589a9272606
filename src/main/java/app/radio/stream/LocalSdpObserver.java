/*
 * Reports a successful setLocalDescription for one connection attempt by posting RadioEvent kind 3
 * to mainHandler with that attempt's generation. Create and set failures take the inherited
 * SdpFailureObserver path.
 */
package app.radio.stream;

import livekit.org.webrtc.PeerConnection;

import one.kessel.kmcomm.radio.RadioService;

public final class LocalSdpObserver extends SdpFailureObserver {
    public final RadioService service;
    public final int requestGeneration;
    public final PeerConnection connection;
    public LocalSdpObserver(RadioService radioService, int generation, PeerConnection peerConnection) {
        super(radioService, generation);
        this.service = radioService;
        this.requestGeneration = generation;
        this.connection = peerConnection;
    }

    public void onSetSuccess() {
        final RadioService radio = this.service;
        // The peer connection travels with the event so the handler can read its ICE gathering
        // state.
        radio.mainHandler.post(new RadioEvent(this.requestGeneration, radio, this.connection, 3));
    }
}
