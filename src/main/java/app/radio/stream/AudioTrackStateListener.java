package app.radio.stream;

import android.util.Log;

import livekit.org.webrtc.audio.JavaAudioDeviceModule;

import one.kessel.kmcomm.radio.RadioService;

/**
 * audioOutputRunning mirrors whether the audio output is running. Stats count byte progress only
 * while it is true.
 */
public final class AudioTrackStateListener implements JavaAudioDeviceModule.AudioTrackStateCallback {
    public final RadioService radio;
    public AudioTrackStateListener(RadioService radioService) {
        this.radio = radioService;
    }

    public void onWebRtcAudioTrackStart() {
        radio.audioOutputRunning = true;
        Log.i("KMCommRadio", "output=started");
    }

    public void onWebRtcAudioTrackStop() {
        radio.audioOutputRunning = false;
        Log.i("KMCommRadio", "output=stopped");
    }
}
