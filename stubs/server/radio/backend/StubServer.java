// Stands in for the radio.example backend (ICE list, WHEP sessions, listener status, UDP audio).
package radio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

/**
 * Minimal working backend: HTTPS on 127.0.0.1:443 and one UDP socket on 127.0.0.1 (ephemeral
 * port). A session starts sending 160-byte frames every 20 ms to the address that first sends a
 * datagram containing the session's offer ice-ufrag, and stops when the session is deleted.
 */
public final class StubServer {
    private static final String HOST = "127.0.0.1";
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Pattern OPUS = Pattern.compile("^a=rtpmap:(\\d+) opus/48000(/\\d+)?$", Pattern.CASE_INSENSITIVE);

    /** The HTTPS server; tests may add or replace contexts to produce faulty responses. */
    public final HttpsServer https;
    /** The UDP socket media is sent from (and binding datagrams are read on). */
    public final DatagramSocket udp;
    /** The bound UDP port. */
    public final int udpPort;
    /** While false, sessions send nothing (a stall); set true again to resume. */
    public volatile boolean sending = true;

    private final String turnUser;
    private final String turnPass;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessionMap = new ConcurrentHashMap<>();
    private final ExecutorService httpPool = Executors.newCachedThreadPool(daemon("stub-http"));
    private final ScheduledExecutorService media = Executors.newScheduledThreadPool(2, daemon("stub-media"));

    private static final class Session {
        final String id, offerUfrag;
        final int pt;
        final int ssrc;
        volatile SocketAddress peer;
        volatile ScheduledFuture<?> task;
        int seq, ts;

        Session(String id, String offerUfrag, int pt, int ssrc) {
            this.id = id;
            this.offerUfrag = offerUfrag;
            this.pt = pt;
            this.ssrc = ssrc;
        }
    }

    private StubServer() throws IOException {
        InetAddress loopback = InetAddress.getByName(HOST);
        udp = new DatagramSocket(new InetSocketAddress(loopback, 0));
        udpPort = udp.getLocalPort();
        turnUser = randomString(12);
        turnPass = randomString(24);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            udp.close();
            throw new IOException("no default SSLContext", e);
        }
        https.setExecutor(httpPool);
        https.createContext("/api/radio/ice", this::ice);
        https.createContext("/api/radio/status", this::status);
        https.createContext("/live/whep", this::whep);
    }

    /** Binds HTTPS 127.0.0.1:443 and a UDP port on 127.0.0.1, starts both, returns the server. */
    public static StubServer start() throws IOException {
        StubServer s = new StubServer();
        Thread rx = new Thread(s::receiveLoop, "stub-udp-rx");
        rx.setDaemon(true);
        rx.start();
        s.https.start();
        return s;
    }

    /** Number of sessions held now. */
    public int sessions() {
        return sessionMap.size();
    }

    /** Stops HTTPS, ends all sessions and closes the UDP socket. */
    public void stop() {
        https.stop(0);
        for (Session s : sessionMap.values()) end(s);
        sessionMap.clear();
        media.shutdownNow();
        httpPool.shutdownNow();
        udp.close();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start();
        System.out.println("radio.example stub listening on https://" + HOST + ":443, udp " + HOST + ":" + s.udpPort);
        // The HTTPS dispatcher thread is not a daemon, so the JVM keeps running until killed.
    }

    // ---- HTTP handlers ----

    public void ice(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !"/api/radio/ice".equals(ex.getRequestURI().getPath())) {
            reply(ex, 400, null, null);
            return;
        }
        // Both the STUN and the TURN entry point at the media UDP socket, which answers no STUN
        // binding request and no TURN allocate request, unlike a real STUN or TURN server; the
        // TURN username and password are random for each run and are checked nowhere.
        String json = "{\"iceServers\":[{\"urls\":[\"stun:" + HOST + ":" + udpPort + "\"]},"
                + "{\"urls\":\"turn:" + HOST + ":" + udpPort + "?transport=udp\",\"username\":\"" + turnUser
                + "\",\"credential\":\"" + turnPass + "\"}]}";
        reply(ex, 200, "application/json", json);
    }

    public void status(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod()) || !"/api/radio/status".equals(ex.getRequestURI().getPath())) {
            reply(ex, 400, null, null);
            return;
        }
        reply(ex, 200, "application/json", "{\"listeners\": " + sessionMap.size() + "}");
    }

    public void whep(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/live/whep")) {
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(method) || ct == null || !ct.trim().toLowerCase().startsWith("application/sdp")) {
                reply(ex, 400, null, null);
                return;
            }
            String offer;
            try (InputStream in = ex.getRequestBody()) {
                offer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            offer(ex, offer);
        } else if (path.startsWith("/live/whep/")) {
            if (!"DELETE".equals(method)) {
                reply(ex, 400, null, null);
                return;
            }
            Session s = sessionMap.remove(path.substring("/live/whep/".length()));
            if (s == null) {
                reply(ex, 404, null, null);
                return;
            }
            end(s);
            reply(ex, 200, null, null);
        } else {
            reply(ex, 404, null, null);
        }
    }

    private void offer(HttpExchange ex, String offer) throws IOException {
        boolean inAudio = false, sawAudio = false;
        int pt = -1;
        String ufrag = null, mid = null;
        for (String raw : offer.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                inAudio = line.startsWith("m=audio ");
                sawAudio |= inAudio;
            } else if (line.startsWith("a=ice-ufrag:") && ufrag == null) {
                ufrag = line.substring("a=ice-ufrag:".length()).trim();
            } else if (inAudio && line.startsWith("a=mid:") && mid == null) {
                mid = line.substring("a=mid:".length()).trim();
            } else if (inAudio && pt < 0) {
                Matcher m = OPUS.matcher(line);
                if (m.matches()) pt = Integer.parseInt(m.group(1));
            }
        }
        if (!sawAudio || pt < 0 || pt > 127 || ufrag == null || ufrag.isEmpty()) {
            reply(ex, 400, null, null);
            return;
        }
        if (mid == null || mid.isEmpty()) mid = "0";
        String id = randomString(16);
        sessionMap.put(id, new Session(id, ufrag, pt, random.nextInt()));
        // The answer names UDP/TLS/RTP/SAVPF but has no a=fingerprint or a=setup line and the stub
        // runs no DTLS, unlike a WebRTC endpoint, which must complete a DTLS-SRTP handshake before
        // media flows.
        String answer = "v=0\r\n"
                + "o=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 " + HOST + "\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE " + mid + "\r\n"
                + "m=audio " + udpPort + " UDP/TLS/RTP/SAVPF " + pt + "\r\n"
                + "c=IN IP4 " + HOST + "\r\n"
                + "a=mid:" + mid + "\r\n"
                + "a=sendonly\r\n"
                + "a=ice-ufrag:" + randomString(8) + "\r\n"
                + "a=ice-pwd:" + randomString(24) + "\r\n"
                + "a=rtpmap:" + pt + " opus/48000/2\r\n"
                + "a=candidate:1 1 udp 2130706431 " + HOST + " " + udpPort + " typ host\r\n"
                + "a=end-of-candidates\r\n";
        ex.getResponseHeaders().set("Location", "/live/whep/" + id);
        reply(ex, 201, "application/sdp", answer);
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        try (ex) {
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            if (type != null) ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    // ---- UDP ----

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (!udp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                if (udp.isClosed()) return;
                continue;
            }
            String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
            for (Session s : sessionMap.values()) {
                // A session is bound as soon as its offer ufrag appears anywhere in a datagram's
                // bytes: no STUN message is parsed, no message integrity is checked and no binding
                // response is sent back, unlike ICE, where each connectivity check is verified and
                // answered.
                if (s.peer == null && text.contains(s.offerUfrag)) {
                    synchronized (s) {
                        if (s.peer != null || !sessionMap.containsKey(s.id)) continue;
                        s.peer = p.getSocketAddress();
                        try {
                            s.task = media.scheduleAtFixedRate(() -> sendFrame(s), 0, 20, TimeUnit.MILLISECONDS);
                        } catch (RuntimeException e) {
                            return; // executor shut down: server stopping
                        }
                    }
                }
            }
        }
    }

    /** One 160-byte datagram: a 12-byte RTP-like header, then 148 payload bytes. */
    private void sendFrame(Session s) {
        if (!sending || !sessionMap.containsKey(s.id)) return;
        byte[] b = new byte[160];
        b[0] = (byte) 0x80;
        b[1] = (byte) s.pt;
        b[2] = (byte) (s.seq >> 8);
        b[3] = (byte) s.seq;
        b[4] = (byte) (s.ts >> 24);
        b[5] = (byte) (s.ts >> 16);
        b[6] = (byte) (s.ts >> 8);
        b[7] = (byte) s.ts;
        b[8] = (byte) (s.ssrc >> 24);
        b[9] = (byte) (s.ssrc >> 16);
        b[10] = (byte) (s.ssrc >> 8);
        b[11] = (byte) s.ssrc;
        // The payload is a counting byte pattern sent unencrypted, unlike a real stream of
        // SRTP-protected Opus frames; only the header fields follow RTP.
        for (int i = 12; i < b.length; i++) b[i] = (byte) (s.seq + i);
        s.seq = (s.seq + 1) & 0xFFFF;
        s.ts += 960; // 20 ms at 48 kHz
        try {
            udp.send(new DatagramPacket(b, b.length, s.peer));
        } catch (IOException ignored) {
            // socket closed or peer gone; the session keeps its schedule until deleted
        }
    }

    private static void end(Session s) {
        synchronized (s) {
            ScheduledFuture<?> t = s.task;
            if (t != null) t.cancel(false);
        }
    }

    private String randomString(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return sb.toString();
    }

    private static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
