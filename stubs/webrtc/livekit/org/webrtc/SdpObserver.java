// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): result callbacks of the SDP operations.
package livekit.org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
