/*
 * Binder handed to local clients so they can reach the RadioService instance through its service
 * field.
 */
package app.radio.stream;

import android.os.Binder;

import one.kessel.kmcomm.radio.RadioService;

public final class RadioBinder extends Binder {
    public final RadioService service;
    public RadioBinder(RadioService radioService) {
        super();
        this.service = radioService;
    }
}
