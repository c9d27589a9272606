package one.kessel.kmcomm.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.result.Pair;

import org.junit.Test;

public class ExchangeTest extends AppTest {

    /** sendHttpRequest: a non-2xx status and a Location off the WHEP endpoint throw; no Location is null. */
    @Test
    public void sendHttpRequestChecksStatusAndLocation() throws Exception {
        assertEquals("HTTP 404", failure("https://radio.example/live/whep/unknown", "DELETE"));
        Pair status = RadioService.sendHttpRequest("https://radio.example/api/radio/status");
        assertTrue(status.first.startsWith("{\"listeners\""));
        assertNull(status.second);
        serve("/live/whep", 201, "/elsewhere/1", "v=0");
        assertEquals("Invalid session location", failure("https://radio.example/live/whep", "POST"));
    }

    private static String failure(String url, String method) {
        try {
            RadioService.sendHttpRequest(url, method, "v=0");
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /** A WHEP answer without a Location is a failed attempt: no session, a retry. */
    @Test
    public void answerWithoutLocationRetries() throws Exception {
        serve("/live/whep", 201, null, "v=0");
        host.tap("Listen now");
        assertTrue(host.until(() -> service().retryTask != null, 8000));
        assertNull(service().sessionUrl);
        assertEquals(RecoveryTest.RETRYING, status());
    }

    /** One malformed ICE entry drops the whole list: no offer is sent, and the attempt retries. */
    @Test
    public void malformedIceEntryRetries() throws Exception {
        serve("/api/radio/ice", 200, null, "{\"iceServers\":[{\"urls\":[\"stun:127.0.0.1:9\"]},{\"username\":\"u\"}]}");
        host.tap("Listen now");
        assertTrue(host.until(() -> service().retryTask != null, 8000));
        assertNull(service().peerConnection);
        assertEquals(0, Host.server.sessions());
    }
}
