// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): candidates are carried in the SDP, so this is empty.
package livekit.org.webrtc;

public class IceCandidate {
}
