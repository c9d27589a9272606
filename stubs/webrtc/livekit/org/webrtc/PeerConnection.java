// Stand-in for the WebRTC Android SDK (livekit.org.webrtc): offer/answer plus a plain UDP receive path on loopback.
package livekit.org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import livekit.org.webrtc.audio.JavaAudioDeviceModule;

/**
 * SDP operations and observer callbacks run on a per-connection single "signaling" thread. After
 * the answer is set, a receiver thread sends "answerUfrag:offerUfrag" once a second to the
 * answer's first candidate until a datagram arrives, then counts the bytes of every datagram.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    /** Only the callbacks this stand-in makes. */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /** The ICE servers are only held: the one candidate is local either way. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static final long SECOND_NS = 1_000_000_000L;

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final JavaAudioDeviceModule audioModule;
    private final ExecutorService signaling;
    private final int number = COUNT.incrementAndGet();
    private final String ufrag = randomText(8);
    private final String pwd = randomText(24);
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();

    private volatile SessionDescription localDescription;
    private volatile IceGatheringState gatheringState = IceGatheringState.NEW;
    private volatile DatagramSocket socket;
    private volatile Thread receiver;
    private volatile boolean closed;
    private volatile boolean recording = true;
    private volatile boolean playout = true;
    private volatile boolean mediaArrived;
    private volatile long bytesReceived;
    private boolean trackStarted; // guarded by this

    PeerConnection(RTCConfiguration configuration, Observer observer, JavaAudioDeviceModule audioModule) {
        this.configuration = configuration;
        this.observer = observer;
        this.audioModule = audioModule;
        this.signaling = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "signaling-" + number);
            t.setDaemon(true);
            return t;
        });
    }

    public void setAudioRecording(boolean recording) {
        this.recording = recording;
    }

    public void setAudioPlayout(boolean playout) {
        this.playout = playout;
        updateTrack();
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (closed) {
                sdpObserver.onSetFailure("SetLocalDescription called when PeerConnection is closed");
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            if (gatheringState == IceGatheringState.NEW) {
                gather();
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public IceGatheringState iceGatheringState() {
        return gatheringState;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String remoteUfrag = "";
            String[] candidate = null;
            boolean audio = false;
            for (String line : String.valueOf(sdp.description).split("\r?\n")) {
                if (line.startsWith("m=audio ")) {
                    audio = true;
                } else if (line.startsWith("a=ice-ufrag:") && remoteUfrag.isEmpty()) {
                    remoteUfrag = line.substring(12).trim();
                } else if (line.startsWith("a=candidate:") && candidate == null) {
                    candidate = line.substring(12).trim().split("\\s+");
                }
            }
            String error = null;
            InetSocketAddress target = null;
            if (closed) {
                error = "SetRemoteDescription called when PeerConnection is closed";
            } else if (sdp.type == SessionDescription.Type.OFFER) {
                error = "Only an answer can be set as remote description";
            } else if (!audio) {
                error = "The answer has no m=audio section";
            } else if (candidate == null) {
                error = "The answer has no a=candidate line";
            } else if (socket == null || localDescription == null) {
                error = "No local description with a candidate";
            } else {
                try {
                    if (candidate.length < 8 || !"typ".equals(candidate[6])) {
                        throw new IllegalArgumentException();
                    }
                    target = new InetSocketAddress(InetAddress.getByName(candidate[4]), Integer.parseInt(candidate[5]));
                } catch (IOException | IllegalArgumentException e) {
                    error = "Malformed candidate: " + String.join(" ", candidate);
                }
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            sdpObserver.onSetSuccess();
            if (receiver != null) {
                return; // a repeated answer does not restart the checks
            }
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            // The check is the plain text "remoteUfrag:localUfrag", the form of the ICE USERNAME
            // attribute, sent as a bare datagram rather than a STUN binding request; no DTLS
            // handshake follows, and received datagrams are counted as they arrive, with no SRTP
            // decryption.
            byte[] check = (remoteUfrag + ":" + sdpValue(localDescription.description, "a=ice-ufrag:"))
                    .getBytes(StandardCharsets.US_ASCII);
            DatagramSocket s = socket;
            InetSocketAddress to = target;
            Thread t = new Thread(() -> receive(s, to, check), "ice-receiver-" + number);
            t.setDaemon(true);
            receiver = t;
            t.start();
        });
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        Thread t = new Thread(() -> callback.onStatsDelivered(buildStats()), "stats-" + number);
        t.setDaemon(true);
        t.start();
    }

    /** Stops receiving and playout, closes the socket and reports CLOSED once. */
    public void close() {
        DatagramSocket s;
        Thread r;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            s = socket;
            r = receiver;
        }
        updateTrack();
        if (s != null) {
            s.close();
        }
        if (r != null && r != Thread.currentThread()) {
            try {
                r.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        signaling.execute(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        signaling.shutdown();
    }

    /**
     * Here dispose only closes the connection, while the SDK's dispose also frees the native
     * object, after which the connection must not be used again.
     */
    public void dispose() {
        close();
    }

    private void post(Runnable task) {
        try {
            signaling.execute(task);
        } catch (RejectedExecutionException e) {
            // disposed: the operation is dropped
        }
    }

    private void fire(IceConnectionState state) {
        post(() -> {
            if (!closed) {
                observer.onIceConnectionChange(state);
            }
        });
    }

    /** Received audio plays out while playout is on, media has arrived and the connection is open. */
    private synchronized void updateTrack() {
        boolean on = playout && mediaArrived && !closed;
        if (on != trackStarted) {
            trackStarted = on;
            if (audioModule != null) {
                audioModule.notifyPlayout(on);
            }
        }
    }

    private boolean relay() {
        return configuration.iceTransportsType == IceTransportsType.RELAY;
    }

    private String buildOffer() {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        // The offer is built from the first transceiver alone and carries no a=fingerprint,
        // a=setup or a=fmtp lines, which offers from libwebrtc include.
        if (!transceivers.isEmpty()) {
            RtpTransceiver transceiver = transceivers.get(0);
            List<RtpCapabilities.CodecCapability> codecs = transceiver.codecPreferences;
            if (codecs.isEmpty()) {
                codecs = PeerConnectionFactory.codecs(transceiver.mediaType);
            }
            StringBuilder payloadTypes = new StringBuilder();
            for (RtpCapabilities.CodecCapability codec : codecs) {
                payloadTypes.append(' ').append(codec.preferredPayloadType);
            }
            String direction = transceiver.direction.name().toLowerCase().replace("_", "");
            line(sdp, "a=group:BUNDLE 0");
            line(sdp, "m=" + (transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? "audio" : "video")
                    + " 9 UDP/TLS/RTP/SAVPF" + payloadTypes);
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + ufrag);
            line(sdp, "a=ice-pwd:" + pwd);
            line(sdp, "a=mid:0");
            line(sdp, "a=" + (direction.equals("stopped") ? "inactive" : direction));
            line(sdp, "a=rtcp-mux");
            for (RtpCapabilities.CodecCapability codec : codecs) {
                line(sdp, "a=rtpmap:" + codec.preferredPayloadType + " " + codec.name + "/" + codec.clockRate
                        + (codec.numChannels > 1 ? "/" + codec.numChannels : ""));
            }
        }
        return sdp.toString();
    }

    /** Runs on the signaling thread right after the local description is set. */
    private void gather() {
        gatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        SessionDescription current = localDescription;
        StringBuilder text = new StringBuilder(current.description);
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append("\r\n");
        }
        try {
            // One loopback candidate is made and the configured ICE servers are never contacted;
            // under RELAY it is only labelled relay, whereas the SDK would gather relay candidates
            // from its TURN servers.
            DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            s.setSoTimeout(250);
            synchronized (this) {
                if (closed) {
                    s.close();
                    return;
                }
                socket = s;
            }
            int port = s.getLocalPort();
            line(text, "a=candidate:1 1 udp 2130706431 127.0.0.1 " + port
                    + (relay() ? " typ relay raddr 127.0.0.1 rport " + port : " typ host"));
        } catch (IOException e) {
            // no candidate could be gathered; gathering still completes
        }
        line(text, "a=end-of-candidates");
        localDescription = new SessionDescription(current.type, text.toString());
        gatheringState = IceGatheringState.COMPLETE; // only after the description holds the candidate
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /** Receiver thread: connectivity check, byte counting and the ICE timeouts. */
    private void receive(DatagramSocket s, InetSocketAddress target, byte[] check) {
        byte[] buffer = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        long checkingSince = System.nanoTime();
        long lastSend = 0;
        long lastReceive = 0;
        boolean sent = false;
        boolean connected = false;
        while (!closed && !s.isClosed()) {
            long now = System.nanoTime();
            if (!mediaArrived && (!sent || now - lastSend >= SECOND_NS)) {
                try {
                    s.send(new DatagramPacket(check, check.length, target));
                } catch (IOException e) {
                    // retried in a second
                }
                sent = true;
                lastSend = now;
            }
            try {
                packet.setLength(buffer.length);
                s.receive(packet);
                bytesReceived += packet.getLength();
                lastReceive = System.nanoTime();
                if (!connected) {
                    connected = true;
                    fire(IceConnectionState.CONNECTED);
                }
                if (!mediaArrived) {
                    mediaArrived = true;
                    updateTrack();
                }
            } catch (SocketTimeoutException e) {
                // nothing within 250 ms
            } catch (IOException e) {
                if (closed || s.isClosed()) {
                    return;
                }
            }
            now = System.nanoTime();
            if (connected && now - lastReceive >= 5 * SECOND_NS) {
                connected = false;
                fire(IceConnectionState.DISCONNECTED);
            }
            if (!mediaArrived && now - checkingSince >= 10 * SECOND_NS) {
                fire(IceConnectionState.FAILED);
                return;
            }
        }
    }

    private RTCStatsReport buildStats() {
        // The report holds only these few entries and members, far fewer than the report the SDK
        // delivers.
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        put(stats, "inbound-rtp", "IT01A", "kind", "audio", "bytesReceived", bytesReceived);
        if (mediaArrived) {
            boolean relay = relay();
            put(stats, "transport", "T01", "selectedCandidatePairId", "CP01");
            put(stats, "candidate-pair", "CP01", "localCandidateId", "I01");
            RTCStats local = put(stats, "local-candidate", "I01", "candidateType", relay ? "relay" : "host",
                    "protocol", "udp");
            if (relay) {
                local.getMembers().put("relayProtocol", "udp");
            }
        }
        return new RTCStatsReport(stats);
    }

    private static RTCStats put(Map<String, RTCStats> stats, String type, String id, Object... members) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        RTCStats entry = new RTCStats(type, map);
        stats.put(id, entry);
        return entry;
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    private static String sdpValue(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return "";
    }

    private static String randomText(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return text.toString();
    }
}
