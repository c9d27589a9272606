/*
 * Maps media-session transport controls onto RadioService. Play restarts playback with the current
 * forceRelay setting, pause calls pausePlayback(false), and stop calls shutdown.
 */
package app.radio.stream;

import android.media.session.MediaSession;

import one.kessel.kmcomm.radio.RadioService;

public final class MediaSessionCallback extends MediaSession.Callback {
    public final RadioService service;
    public MediaSessionCallback(RadioService radioService) {
        super();
        this.service = radioService;
    }

    public void onPlay() {
        final RadioService service = this.service;
        service.startPlayback(service.forceRelay);
    }

    public void onPause() {
        this.service.pausePlayback(false);
    }

    public void onStop() {
        this.service.shutdown();
    }
}
