// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): holds the media type enum.
package livekit.org.webrtc;

public class MediaStreamTrack {
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
}
