// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): audio device module; reports when received audio plays out.
package livekit.org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;

public class JavaAudioDeviceModule {
    public interface AudioTrackStateCallback {
        void onWebRtcAudioTrackStart();

        void onWebRtcAudioTrackStop();
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /** Context and audio attributes are not used: no Android audio API is called. */
    public static class Builder {
        private AudioTrackStateCallback audioTrackStateCallback;

        Builder(Context context) {
        }

        public Builder setAudioAttributes(AudioAttributes audioAttributes) {
            return this;
        }

        public Builder setEnableVolumeLogger(boolean enable) {
            return this;
        }

        public Builder setAudioTrackStateCallback(AudioTrackStateCallback callback) {
            this.audioTrackStateCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(audioTrackStateCallback);
        }
    }

    private final AudioTrackStateCallback callback;
    private int playingConnections;
    private boolean released;

    private JavaAudioDeviceModule(AudioTrackStateCallback callback) {
        this.callback = callback;
    }

    /**
     * Stand-in hook used by PeerConnection: one connection's received audio starts (true) or stops
     * (false) playing out. Like a single shared output track, Start fires when the first connection
     * starts and Stop when the last one stops.
     */
    public synchronized void notifyPlayout(boolean start) {
        if (released) {
            return;
        }
        if (start) {
            if (playingConnections++ == 0 && callback != null) {
                callback.onWebRtcAudioTrackStart();
            }
        } else if (playingConnections > 0 && --playingConnections == 0 && callback != null) {
            callback.onWebRtcAudioTrackStop();
        }
    }

    public synchronized void release() {
        released = true;
    }
}
