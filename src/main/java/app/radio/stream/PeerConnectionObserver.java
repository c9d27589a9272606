/*
 * Forwards the few peer-connection events the radio acts on to mainHandler. Each event is tagged
 * with the generation this observer was built with, so events from a replaced connection can be
 * dropped there. ICE connection state changes become RadioEvent kind 2, and ICE gathering reaching
 * COMPLETE becomes RadioTask kind 3. Every other callback is ignored, and single candidates are
 * not passed on. Data channels opened by the remote side are closed at once, because the
 * connection only receives audio.
 */
package app.radio.stream;

import kotlin.jvm.internal.Intrinsics;
import livekit.org.webrtc.DataChannel;
import livekit.org.webrtc.IceCandidate;
import livekit.org.webrtc.MediaStream;
import livekit.org.webrtc.PeerConnection;

import one.kessel.kmcomm.radio.RadioService;

public final class PeerConnectionObserver implements PeerConnection.Observer {
    public final RadioService radio;
    public final int generation;
    public PeerConnectionObserver(RadioService radioService, int generation) {
        this.radio = radioService;
        this.generation = generation;
    }

    public void onDataChannel(DataChannel dataChannel) {
        Intrinsics.checkNotNullParameter(dataChannel, "d");
        dataChannel.close();
    }

    public void onRenegotiationNeeded() {
    }

    public void onAddStream(MediaStream mediaStream) {
        Intrinsics.checkNotNullParameter(mediaStream, "s");
    }

    public void onRemoveStream(MediaStream mediaStream) {
        Intrinsics.checkNotNullParameter(mediaStream, "s");
    }

    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Intrinsics.checkNotNullParameter(signalingState, "s");
    }

    public void onIceCandidate(IceCandidate iceCandidate) {
        Intrinsics.checkNotNullParameter(iceCandidate, "c");
    }

    public void onIceCandidatesRemoved(IceCandidate[] iceCandidateArray) {
        Intrinsics.checkNotNullParameter(iceCandidateArray, "c");
    }

    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Intrinsics.checkNotNullParameter(iceConnectionState, "s");
        final RadioService radio = this.radio;
        // RadioEvent kind 2 compares this generation with service.generation before it acts.
        radio.mainHandler.post(new RadioEvent(this.generation, radio, iceConnectionState, 2));
    }

    public void onIceConnectionReceivingChange(boolean z) {
    }

    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Intrinsics.checkNotNullParameter(iceGatheringState, "s");
        // Only COMPLETE is forwarded; NEW and GATHERING cause nothing.
        if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
            final RadioService radio = this.radio;
            radio.mainHandler.post(new RadioTask(radio, this.generation, 3));
        }
    }
}
