// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): receives a stats report on a background thread.
package livekit.org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
