/*
 * Checks listening as a person sees it: the offer the service sends, the live screen and
 * notification, stopping, the listener count and relay-only routing. Most tests first go live
 * through AppTest.live. They then read the service's peer connection, the screen, the notification
 * or the backend's session count.
 */
package one.kessel.kmcomm.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import app.radio.stream.PeerConnectionObserver;
import app.radio.stream.UiHelper;

import livekit.org.webrtc.PeerConnection.IceConnectionState;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ListenTest extends AppTest {

    /** J2: Listen now sends a receive-only Opus offer with its candidate and goes live on real datagrams. */
    @Test
    public void j2ListenLive() throws Exception {
        live();
        String offer = service().peerConnection.getLocalDescription().description;
        // The local SDP must ask to receive only, offer Opus at 48 kHz, carry a candidate and
        // leave PCMU out.
        assertTrue(offer.contains("a=recvonly") && offer.contains("opus/48000") && offer.contains("a=candidate:"));
        assertFalse(offer.contains("PCMU"));
        assertEquals("●  LIVE FROM THE TEAM", status());
        assertEquals(UiHelper.HIGHLIGHT, host.activity().status.getCurrentTextColor());
        assertTrue(host.activity().wave.animating);
        assertEquals("Stop playback", host.activity().play.getText().toString());
        Notification shown = host.notification();
        assertEquals("KMComm Radio", shown.extras.getString(Notification.EXTRA_TITLE));
        // Action order matters: Pause comes first, Stop second.
        assertEquals("Pause", shown.actions[0].title.toString());
        assertEquals("Stop", shown.actions[1].title.toString());
    }

    /** J3: Stop playback releases the connection, ends the WHEP session and stops the service. */
    @Test
    public void j3Stop() throws Exception {
        live();
        assertEquals(1, Host.server.sessions());
        host.tap("Stop playback");
        assertEquals("Stopped", status());
        assertNull(service().peerConnection);
        assertNull(host.notification());
        assertTrue(shadowOf(service()).isStoppedBySelf());
        assertTrue(host.until(() -> Host.server.sessions() == 0, 5000));
    }

    /** J4: the listener count follows the server's sessions, and a failed request says so. */
    @Test
    public void j4ListenerCount() throws Exception {
        // Each count is waited for up to 8 s: first with no session, then with this test's one,
        // then with the status path answering 500.
        assertTrue(host.until(() -> "0 listeners tuned in".equals(host.activity().listeners.getText().toString()), 8000));
        live();
        assertTrue(host.until(() -> "1 listeners tuned in".equals(host.activity().listeners.getText().toString()), 8000));
        serve("/api/radio/status", 500, null, "");
        assertTrue(host.until(() -> "Listener count unavailable".equals(host.activity().listeners.getText().toString()), 8000));
    }

    /** J13: force_relay in the launch intent makes the connection relay only; each connection logs its route. */
    @Test
    public void j13RelayOnly() throws Exception {
        // Replaces the Host opened before the test, closing it first, so that the launch intent
        // can carry force_relay; AppTest.close then closes this new one.
        host.close();
        host = new Host(new Intent(Intent.ACTION_MAIN).putExtra("force_relay", true));
        host.open();
        live();
        // Relay only means the offer's candidates are of type relay.
        assertTrue(service().peerConnection.getLocalDescription().description.contains("typ relay"));
        assertTrue(host.until(() -> routes() == 1, 8000));
        // A FAILED state for the current generation forces a new connection, which must log a
        // second relay route.
        new PeerConnectionObserver(service(), service().generation).onIceConnectionChange(IceConnectionState.FAILED);
        assertTrue(host.until(() -> routes() == 2, 15000));
    }

    private static long routes() {
        // Counts log lines under the tag KMCommRadio that begin with "route=relay ", one for each
        // connection made.
        return ShadowLog.getLogsForTag("KMCommRadio").stream().filter(log -> log.msg.startsWith("route=relay ")).count();
    }
}
