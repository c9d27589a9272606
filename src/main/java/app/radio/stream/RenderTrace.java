package app.radio.stream;

import android.os.Build;
import android.os.Trace;

/**
 * Thin call-site wrapper around [Trace.setCounter] for the `RenderWindow` counter track.
 */
public abstract class RenderTrace {

    public static void setRenderCounter(long count) {
        // Values appear on the "RenderWindow" counter track while tracing is active; the counter
        // API exists from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.setCounter("RenderWindow", count);
        }
    }
}
