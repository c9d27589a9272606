/*
 * Checks the screen itself: its texts and art, the padding for the system bars, the saved language
 * choice and its fallback to the system locale, and the licences dialog. Texts are found anywhere
 * in the view tree with Host.find, and buttons are pressed with Host.tap.
 */
package one.kessel.kmcomm.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import app.radio.stream.UiHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

public class ScreenTest extends AppTest {

    /** J1: the screen with its texts and art, padded for the system bars. */
    @Test
    public void j1OpenTheApp() {
        // A second screen that is only created shows the starting status text, while the Host's
        // opened screen already shows Ready.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).create().get();
        View root = screen.getWindow().getDecorView();
        assertEquals("Ready to listen", screen.status.getText().toString());
        assertEquals("Ready", status());
        for (String text : new String[] {"DE", "KMComm\nRadio.", "Listen now", "Stay live. Even with the screen off.",
            "KMCOMM RADIO  /  1.0.0", "Licenses"}) {
            assertNotNull(text, Host.find(root, text));
        }
        // The brand row is the parent of the DE button, with its image as the first child.
        ViewGroup brand = (ViewGroup) Host.find(root, "DE").getParent();
        assertNotNull(((ImageView) brand.getChildAt(0)).getDrawable());
        assertNotNull(screen.wave);
        View content = (View) screen.status.getParent().getParent();
        // Bars of 40 at the top and 30 at the bottom must be added to the screen's own padding of
        // dp(20) and dp(24).
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 30)).build());
        assertEquals(screen.dp(20) + 40, content.getPaddingTop());
        assertEquals(screen.dp(24) + 30, content.getPaddingBottom());
    }

    /** J5: the language button saves the choice and recreates the screen in German, and back. */
    @Test
    public void j5Language() throws Exception {
        // Host.tap recreates the screen when the tap finishes it, so activity() then returns the
        // German screen.
        host.tap("DE");
        assertEquals("de", host.app.getSharedPreferences("ui", 0).getString("language", null));
        assertEquals("Jetzt zuhören", host.activity().play.getText().toString());
        host.tap("EN");
        assertEquals("Listen now", host.activity().play.getText().toString());
    }

    /** With nothing saved, a German system locale gives German. */
    @Test
    @Config(qualifiers = "de-rDE")
    public void languageFallsBackToTheSystemLocale() {
        // Nothing is saved in this fresh test, so the de-rDE locale decides, and the button then
        // offers EN.
        assertEquals("de", UiHelper.loadLanguage(host.activity()));
        assertNotNull(Host.find(host.activity().getWindow().getDecorView(), "EN"));
    }

    /** J6: the licences dialog shows the bundled file, and OK closes it. */
    @Test
    public void j6Licences() throws Exception {
        host.tap("Licenses");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Licenses", shadowOf(dialog).getTitle().toString());
        TextView text = (TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertTrue(text.getText().toString().contains("WebRTC"));
        // OK is the dialog's positive button, which Host.tap tries before anything on the screen.
        host.tap("OK");
        assertFalse(dialog.isShowing());
    }
}
