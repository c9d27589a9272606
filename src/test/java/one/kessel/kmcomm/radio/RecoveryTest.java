/*
 * Checks reconnection: the retry delays and their cap, the reset after long reception, the stall
 * limits, the five-minute give-up and the dropping of stale connection events. Tests move the main
 * looper's clock by hand and compare connectStartTime, retryTask and retryBackoff before and
 * after.
 */
package one.kessel.kmcomm.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.radio.stream.PeerConnectionObserver;

import java.time.Duration;

import livekit.org.webrtc.PeerConnection.IceConnectionState;

import org.junit.Test;

public class RecoveryTest extends AppTest {
    /**
     * Status text shown while a retry waits; ExchangeTest reuses it.
     */
    static final String RETRYING = "Connection interrupted – retrying …";

    /** J12: failed attempts retry after 1, 2, 4 … seconds, capped at 30. */
    @Test
    public void j12RetriesBackOffToThirtySeconds() throws Exception {
        // Every ICE request fails, so each attempt ends in a retry and the delays can be read one
        // by one.
        serve("/api/radio/ice", 503, null, "");
        host.tap("Listen now");
        for (long delay : new long[] {1, 2, 4, 8, 16, 30, 30}) {
            assertTrue(host.until(() -> service().retryTask != null, 5000));
            assertEquals(RETRYING, status());
            long attempt = service().connectStartTime;
            // For a 4 s delay, the clock moves 3900 ms with no new attempt, then 100 ms more,
            // which must start one. Doubling 16 would give 32, so the cap of 30 holds from then
            // on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay * 1000 - 100));
            assertEquals(attempt, service().connectStartTime);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(service().connectStartTime > attempt);
        }
    }

    /** J12: after ICE DISCONNECTED the backoff has grown; reception held over 30 s resets it to 1 s. */
    @Test
    public void j12BackoffResetsAfterThirtySecondsOfReception() throws Exception {
        live();
        new PeerConnectionObserver(service(), service().generation).onIceConnectionChange(IceConnectionState.DISCONNECTED);
        host.run(50);
        assertEquals(RETRYING, status());
        assertTrue(host.until(() -> service().playing, 15000));
        // One retry has already doubled the backoff from 1 to 2.
        assertEquals(2, service().retryBackoff);
        // 16 steps of 2 s make 32 s of reception, past the 30 s the reset needs; the real sleeps
        // give the connection's threads time to run.
        for (int i = 0; i < 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(150);
            host.run(20);
        }
        assertTrue(service().playing);
        assertEquals(1, service().retryBackoff);
    }

    /** J12: a stall is 12 s without new bytes once audio came, 30 s before the first (checked every 2 s). */
    @Test
    public void j12StallLimits() throws Exception {
        live();
        Host.server.sending = false;
        host.run(300);
        fast(10);
        assertTrue(service().playing);
        // 10 s is under the 12 s limit, while 16 s passes it.
        fast(6);
        assertEquals(RETRYING, status());
        assertTrue(host.until(() -> service().sessionUrl != null, 5000));
        // The new connection never gets bytes, so its limit is 30 s. After 26 s the backoff is
        // still 2; after 34 s it has stalled and doubled to 4.
        fast(26);
        assertEquals(2, service().retryBackoff);
        fast(8);
        assertEquals(4, service().retryBackoff);
    }

    /** J12: five minutes without reception pause playback with a message. */
    @Test
    public void j12FiveMinutesWithoutReception() throws Exception {
        Host.server.sending = false;
        host.tap("Listen now");
        fast(302);
        assertFalse(service().started);
        assertEquals("No reception for five minutes. Please start again.", status());
    }

    /** Events of a replaced connection are dropped; the current one's ICE FAILED retries. */
    @Test
    public void staleGenerationsAreDropped() throws Exception {
        live();
        // One less than the current generation stands for a replaced connection, whose events must
        // be ignored.
        new PeerConnectionObserver(service(), service().generation - 1).onIceConnectionChange(IceConnectionState.FAILED);
        host.run(50);
        assertNull(service().retryTask);
        assertTrue(service().playing);
        new PeerConnectionObserver(service(), service().generation).onIceConnectionChange(IceConnectionState.FAILED);
        host.run(50);
        assertEquals(RETRYING, status());
    }
}
