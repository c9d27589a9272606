package app.radio.stream;

import android.content.Context;
import android.graphics.Color;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared color constants and theme helpers for the UI.
 */
public abstract class UiHelper {

    // Dark theme baseline.
    public static final int BACKGROUND = Color.rgb(0x10, 0x14, 0x18);
    public static final int SURFACE    = Color.rgb(0x19, 0x20, 0x27);
    public static final int BORDER     = Color.rgb(0x3E, 0x4A, 0x54);
    public static final int ACCENT     = Color.rgb(0xFF, 0x00, 0xFF);
    public static final int HIGHLIGHT  = Color.rgb(0x72, 0xF2, 0xC0);
    public static final int TEXT       = Color.rgb(0xF7, 0xF8, 0xFA);
    public static final int MUTED      = Color.rgb(0xAE, 0xB8, 0xC2);

    /**
     * Returns the saved UI language, falling back to the system locale.
     */
    public static String loadLanguage(Context c) {
        // A saved choice, written by the language toggle in MenuActionHandler, overrides the
        // system locale.
        String saved = c.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("language", null);
        if (saved != null) return saved;
        // With nothing saved, only a German system locale gives "de"; every other locale falls
        // back to "en".
        return Intrinsics.areEqual(c.getResources().getConfiguration().getLocales().get(0).getLanguage(), "de") ? "de" : "en";
    }

    /**
     * Returns [de] when the current UI language is German, otherwise [en].
     */
    public static String localized(Context c, String de, String en) {
        return loadLanguage(c).equals("de") ? de : en;
    }

}
