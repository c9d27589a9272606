// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): data channels are never opened; close() does nothing.
package livekit.org.webrtc;

public class DataChannel {
    public void close() {
    }
}
