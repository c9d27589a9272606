// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): a stats snapshot keyed by stats id.
package livekit.org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
