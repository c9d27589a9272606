// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): remote streams are never surfaced, so this is empty.
package livekit.org.webrtc;

public class MediaStream {
}
