/*
 * Base for the app tests: each test gets a fresh Host opened with the intent from launch.
 * Afterwards the backend is put back as the test found it, and then Host.close waits for its
 * sessions to end. serve swaps in a fixed answer for one backend path, and fast steps the looper
 * clock one second at a time.
 */
package one.kessel.kmcomm.radio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opens the app through Host before each test and closes it after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;
    /**
     * Maps each path that serve replaced to the server's own handler for it. The server is static
     * and shared by all tests, so close must restore these.
     */
    private final Map<String, HttpHandler> replaced = new HashMap<>();

    protected Intent launch() {
        return new Intent(Intent.ACTION_MAIN);
    }

    @Before
    public void open() throws Exception {
        host = new Host(launch());
        host.open();
        host.run(50);
    }

    @After
    public void close() {
        replaced.forEach((path, original) -> {
            Host.server.https.removeContext(path);
            Host.server.https.createContext(path, original);
        });
        // Turns back on the sending that stall tests switch off, so the next test on the same
        // server gets audio.
        Host.server.sending = true;
        host.close();
    }

    protected RadioService service() {
        return host.service();
    }

    protected String status() {
        return host.activity().status.getText().toString();
    }

    protected void live() throws Exception {
        host.tap("Listen now");
        assertTrue(host.until(() -> service().playing, 15000));
    }

    /** The backend answers the path with this status, Location and body until the test ends. */
    protected void serve(String path, int code, String location, String body) {
        Map<String, HttpHandler> originals = Map.of("/api/radio/ice", Host.server::ice,
            "/api/radio/status", Host.server::status, "/live/whep", Host.server::whep);
        replaced.put(path, originals.get(path));
        Host.server.https.removeContext(path);
        Host.server.https.createContext(path, exchange -> {
            // A zero length, as for an empty body, makes the HTTP server use chunked output; close
            // ends the response either way.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            if (location != null) exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Moves the clock on quickly, a second a step, with a little real time for the threads. */
    protected void fast(int seconds) throws InterruptedException {
        // fast(21) moves the clock 21 s in 21 steps but takes only about 0.6 s of real time.
        for (int i = 0; i < seconds; i++) {
            host.deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(30);
        }
    }
}
