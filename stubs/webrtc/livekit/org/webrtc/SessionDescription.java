// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): an SDP text with its type.
package livekit.org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
