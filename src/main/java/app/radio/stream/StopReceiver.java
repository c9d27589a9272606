/*
 * Pauses playback with pausePlayback(false) on every broadcast it receives; the intent's action
 * and extras are not checked.
 */
package app.radio.stream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import one.kessel.kmcomm.radio.RadioService;

public final class StopReceiver extends BroadcastReceiver {
    public final RadioService service;
    public StopReceiver(RadioService radioService) {
        super();
        this.service = radioService;
    }

    public void onReceive(Context context, Intent intent) {
        this.service.pausePlayback(false);
    }
}
