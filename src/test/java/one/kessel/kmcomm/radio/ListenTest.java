package one.kessel.kmcomm.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListenTest {
    Host host;

    @Before public void open() throws Exception { host = new Host(new Intent(Intent.ACTION_MAIN)); }
    @After public void close() { host.close(); }

    /** J1: the screen opens with its status, button, licences and language button. */
    @Test public void j1OpenTheApp() {
        MainActivity screen = host.activity();
        assertEquals("Ready", screen.status.getText().toString());
        assertEquals("Listen now", screen.play.getText().toString());
        assertNotNull(Host.find(screen.getWindow().getDecorView(), "Licenses"));
        assertNotNull(Host.find(screen.getWindow().getDecorView(), "DE"));
    }

    /** J2: Listen now goes live on datagrams that really arrive. */
    @Test public void j2ListenLive() throws Exception {
        host.tap("Listen now");
        assertTrue(host.until(() -> host.service().playing, 15000));
        assertEquals("●  LIVE FROM THE TEAM", host.activity().status.getText().toString());
        assertTrue(host.until(() -> "1 listeners tuned in".contentEquals(host.activity().listeners.getText()), 8000));
        assertEquals("Stop playback", host.activity().play.getText().toString());
        host.tap("Stop playback");
        assertEquals("Stopped", host.activity().status.getText().toString());
        assertTrue(host.until(() -> Host.server.sessions() == 0, 5000));
    }
}
