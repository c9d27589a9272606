// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): the codecs a receiver supports.
package livekit.org.webrtc;

import java.util.List;

/**
 * Unlike WebRTC's class, it has no header extensions, and codecs lack kind and parameters.
 */
public class RtpCapabilities {
    public List<CodecCapability> codecs;

    public RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }

    public static class CodecCapability {
        public String name;
        public int preferredPayloadType;
        public int clockRate;
        public int numChannels;

        CodecCapability(String name, int preferredPayloadType, int clockRate, int numChannels) {
            this.name = name;
            this.preferredPayloadType = preferredPayloadType;
            this.clockRate = clockRate;
            this.numChannels = numChannels;
        }
    }
}
