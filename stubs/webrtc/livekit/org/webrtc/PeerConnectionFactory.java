// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): creates peer connections and lists receiver codecs.
package livekit.org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import livekit.org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context context;

        private InitializationOptions(Context context) {
            this.context = context;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        public static class Builder {
            private final Context context;

            Builder(Context context) {
                this.context = context;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(context);
            }
        }
    }

    /**
     * The options are ignored and only a flag is set, unlike the SDK, which loads its native
     * library here.
     */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        Builder() {
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    private final JavaAudioDeviceModule audioDeviceModule;
    private volatile boolean disposed;

    private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    /** Returns null once the factory is disposed. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(configuration, observer, audioDeviceModule);
    }

    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
        return new RtpCapabilities(codecs(mediaType));
    }

    /** Audio: opus, PCMU, PCMA. No video codecs. */
    static List<RtpCapabilities.CodecCapability> codecs(MediaStreamTrack.MediaType mediaType) {
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
        // The SDK returns more audio codecs than these three, and video codecs such as VP8 for
        // video, where this stub returns an empty list.
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            codecs.add(new RtpCapabilities.CodecCapability("opus", 111, 48000, 2));
            codecs.add(new RtpCapabilities.CodecCapability("PCMU", 0, 8000, 1));
            codecs.add(new RtpCapabilities.CodecCapability("PCMA", 8, 8000, 1));
        }
        return codecs;
    }

    public void dispose() {
        disposed = true;
    }
}
