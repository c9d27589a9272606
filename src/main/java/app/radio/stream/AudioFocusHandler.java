/*
 * Maps audio focus changes onto RadioService playback. Transient losses pause playback and mark
 * the service to resume. A permanent loss pauses without that mark. Regaining focus restarts
 * playback with the service's forceRelay setting.
 */
package app.radio.stream;

import android.media.AudioManager;

import one.kessel.kmcomm.radio.RadioService;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public final RadioService service;

    public AudioFocusHandler(RadioService radioService) {
        this.service = radioService;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        RadioService radioService = this.service;
        // Both transient kinds pause fully, including the one that would allow ducking; any focus
        // code not matched here is ignored.
        if (focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && focusChange != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                radioService.pausePlayback(false);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only when a transient loss paused playback and play is still requested;
                // a permanent loss never sets resumeOnFocusGain.
                if (!radioService.resumeOnFocusGain || !radioService.playRequested) return;
                radioService.resumeOnFocusGain = false;
                radioService.startPlayback(radioService.forceRelay);
            }
        } else if (radioService.playRequested) {
            radioService.resumeOnFocusGain = true;
            radioService.pausePlayback(true);
        }
    }
}
