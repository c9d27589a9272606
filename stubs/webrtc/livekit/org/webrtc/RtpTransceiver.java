// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): an m-section's kind, direction and codec preferences.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public static class RtpTransceiverInit {
        final RtpTransceiverDirection direction;

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this.direction = direction;
        }
    }

    final MediaStreamTrack.MediaType mediaType;
    final RtpTransceiverDirection direction;
    /** Empty means the default: every receiver capability of this kind. */
    volatile List<RtpCapabilities.CodecCapability> codecPreferences = new ArrayList<>();

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction) {
        this.mediaType = mediaType;
        this.direction = direction;
    }

    public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
        codecPreferences = codecs == null ? new ArrayList<>() : new ArrayList<>(codecs);
    }
}
