// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): offer/answer constraints (none are used).
package livekit.org.webrtc;

public class MediaConstraints {
}
