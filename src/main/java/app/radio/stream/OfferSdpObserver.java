/*
 * Observes createOffer for one connection attempt. On success it posts SessionDescriptionTask kind
 * 1 to mainHandler, which sets the offer as the local description if the attempt is still current.
 * Failures use the final handlers inherited from SdpFailureObserver, which lead to a retry.
 */
package app.radio.stream;

import kotlin.jvm.internal.Intrinsics;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.SessionDescription;

import one.kessel.kmcomm.radio.RadioService;

public final class OfferSdpObserver extends SdpFailureObserver {
    public final RadioService service;
    public final int requestGeneration;
    public final PeerConnection connection;
    public OfferSdpObserver(RadioService radioService, int generation, PeerConnection peerConnection) {
        super(radioService, generation);
        this.service = radioService;
        this.requestGeneration = generation;
        this.connection = peerConnection;
    }

    public void onCreateSuccess(SessionDescription sessionDescription) {
        Intrinsics.checkNotNullParameter(sessionDescription, "sdp");
        final RadioService radio = this.service;
        radio.mainHandler.post(new SessionDescriptionTask(this.requestGeneration, radio, this.connection, sessionDescription, 1));
    }
}
