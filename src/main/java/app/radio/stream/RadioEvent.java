/*
 * Main steps of a stream connection, chosen by kind. Kind 0 builds a peer connection and creates
 * an offer. Kind 1 posts the offer over HTTP and takes the answer. Kind 2 reacts to an ICE
 * connection state. Kind 3 follows a successful setLocalDescription. Any other kind, 4 from
 * StatsCallback, processes a stats report. Each step carries the generation of the attempt it
 * belongs to and compares it with RadioService.generation, so work from an older attempt is
 * dropped once a newer one has started. Kind 1 makes the HTTP request itself and posts its outcome
 * back to mainHandler; the other kinds read and write service state directly.
 */
package app.radio.stream;

import android.media.AudioAttributes;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStreamTrack.MediaType;
import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnection.IceConnectionState;
import livekit.org.webrtc.PeerConnection.IceGatheringState;
import livekit.org.webrtc.PeerConnection.IceTransportsType;
import livekit.org.webrtc.PeerConnection.RTCConfiguration;
import livekit.org.webrtc.PeerConnection.SdpSemantics;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.RTCStats;
import livekit.org.webrtc.RTCStatsReport;
import livekit.org.webrtc.RtpCapabilities;
import livekit.org.webrtc.RtpTransceiver;
import livekit.org.webrtc.audio.JavaAudioDeviceModule;

import one.kessel.kmcomm.radio.RadioService;
import app.result.Pair;

public final class RadioEvent implements Runnable {
    public final int kind;
    public final int generation;
    public final RadioService radio;
    public final Object payload;
    public void run() {
        switch (this.kind) {
            case 0: {
                                    final int myGeneration = this.generation;
                                    final RadioService service = this.radio;
                                    // payload is the ICE server list for this attempt.
                                    final ArrayList iceServers = (ArrayList)this.payload;

                                    // Drops the request if a newer attempt began or playback
                                    // stopped since it was queued. For example, generation 4
                                    // arriving when service.generation is 5 does nothing.
                                    if (myGeneration != service.generation || !service.started) {
                                        return;
                                    }

                                    // The factory and audio device module are built once and
                                    // reused by later attempts. PeerConnectionFactory.initialize
                                    // has to run before the first factory is created.
                                    if (service.peerFactory == null) {
                                        PeerConnectionFactory.initialize(
                                                PeerConnectionFactory.InitializationOptions.builder(service).createInitializationOptions()
                                        );
                                        // Playback is tagged as media usage with speech content.
                                        // The track state callback keeps audioOutputRunning in
                                        // step with the audio output, and the stats step needs
                                        // that flag before it counts any progress.
                                        service.audioDeviceModule = JavaAudioDeviceModule.builder(service)
                                                .setAudioAttributes(
                                                        new AudioAttributes.Builder()
                                                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                                                .build()
                                                )
                                                .setEnableVolumeLogger(false)
                                                .setAudioTrackStateCallback(new AudioTrackStateListener(service))
                                                .createAudioDeviceModule();
                                        service.peerFactory = PeerConnectionFactory.builder()
                                                .setAudioDeviceModule(service.audioDeviceModule)
                                                .createPeerConnectionFactory();
                                    }

                                    // Unified plan semantics fit the transceiver-based setup
                                    // below.
                                    final RTCConfiguration offerConfiguration = new RTCConfiguration(iceServers);
                                    offerConfiguration.sdpSemantics = SdpSemantics.UNIFIED_PLAN;
                                    // With forceRelay set, only relay candidates are gathered, so
                                    // media flows through a TURN server from the list. Without it,
                                    // every candidate type is allowed.
                                    offerConfiguration.iceTransportsType = service.forceRelay
                                            ? IceTransportsType.RELAY
                                            : IceTransportsType.ALL;

                                    // The observer is bound to this generation, so its later
                                    // events can be recognised as stale.
                                    final PeerConnection peer = service.peerFactory
                                            .createPeerConnection(offerConfiguration, new PeerConnectionObserver(service, myGeneration));
                                    // The field is assigned before the null check, so after a
                                    // failed creation service.peerConnection is null.
                                    service.peerConnection = peer;

                                    // createPeerConnection returns null on failure; that case is
                                    // treated like any other connection failure and retried.
                                    if (peer == null) {
                                        service.scheduleRetry();
                                        return;
                                    }

                                    // Recording is off and playout on, so the connection only
                                    // plays audio it receives.
                                    peer.setAudioRecording(false);
                                    peer.setAudioPlayout(true);
                                    // One receive-only audio transceiver makes the offer ask for a
                                    // single incoming audio stream and send nothing.
                                    final RtpTransceiver audioTransceiver = peer.addTransceiver(
                                            MediaType.MEDIA_TYPE_AUDIO,
                                            new RtpTransceiver.RtpTransceiverInit(
                                                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
                                            )
                                    );
                                    // The codec list comes from what this factory can receive for
                                    // audio.
                                    final RtpCapabilities capabilities =
                                            service.peerFactory.getRtpReceiverCapabilities(MediaType.MEDIA_TYPE_AUDIO);
                                    final List<RtpCapabilities.CodecCapability> codecs = capabilities.codecs;
                                    Intrinsics.checkNotNullExpressionValue(codecs, "codecs");
                                    // Only Opus is offered to the server
                                    final List<RtpCapabilities.CodecCapability> opusCodecs = new ArrayList<>();
                                    // Matching ignores case and skips codecs without a name. If
                                    // several Opus entries exist, all are kept in their original
                                    // order.
                                    for (final RtpCapabilities.CodecCapability codec : codecs) {
                                        final String name = codec.name;
                                        if (name != null && name.equalsIgnoreCase("opus")) {
                                            opusCodecs.add(codec);
                                        }
                                    }
                                    // Limits the audio section of the offer to the filtered
                                    // codecs.
                                    audioTransceiver.setCodecPreferences(opusCodecs);
                                    // Offer creation is asynchronous. OfferSdpObserver continues
                                    // with the same generation and peer connection.
                                    peer.createOffer(
                                            new OfferSdpObserver(service, myGeneration, peer),
                                            new MediaConstraints()
                                    );
                                    return;
            }
            case 1: {
                                    final RadioService service = this.radio;
                                    final Handler handler = service.mainHandler;
                                    // payload is the offer SDP text given to the second
                                    // constructor.
                                    final String offerSdp = (String)this.payload;
                                    final int myGeneration = this.generation;

                                    // Every failure ends in RadioTask kind 2 carrying this
                                    // generation, whether it comes from the request or from a
                                    // missing session location.
                                    try {
                                        // The offer is sent as the POST body. The returned pair
                                        // holds the answer SDP first and the session location
                                        // second.
                                        final Pair result = RadioService.sendHttpRequest("https://radio.example/live/whep", "POST", offerSdp);
                                        final String answerSdp = result.first;
                                        final String sessionUrl = (String)result.second;
                                        // A missing location counts as a failure even when an
                                        // answer came back, so the answer is never applied without
                                        // a session URL.
                                        if (sessionUrl == null) {
                                            throw new IllegalStateException("Missing session location");
                                        }
                                        // The answer is applied on mainHandler by
                                        // SessionDescriptionTask kind 0, which checks the
                                        // generation again.
                                        handler.post(
                                                new SessionDescriptionTask(myGeneration, service, sessionUrl, answerSdp, 0)
                                        );
                                    } catch (final Exception ignored) {
                                        handler.post(new RadioTask(myGeneration, service, 2));
                                    }
                                    return;
            }
            case 2: {
                                    final int myGeneration = this.generation;
                                    final RadioService service = this.radio;
                                    // payload is the new ICE connection state from
                                    // PeerConnectionObserver.
                                    final IceConnectionState state = (IceConnectionState)this.payload;
                                    if (myGeneration != service.generation || !service.started) {
                                        return;
                                    }
                                    // Only FAILED and DISCONNECTED trigger a retry; NEW, CHECKING,
                                    // CONNECTED, COMPLETED and CLOSED are ignored.
                                    if (Arrays.asList(IceConnectionState.FAILED, IceConnectionState.DISCONNECTED).contains(state)) {
                                        service.scheduleRetry();
                                    }
                                    return;
            }
            case 3: {
                                    final int myGeneration = this.generation;
                                    final RadioService service = this.radio;
                                    // payload is the peer connection whose local description was
                                    // just set.
                                    final PeerConnection peerConnection = (PeerConnection)this.payload;
                                    if (myGeneration != service.generation) {
                                        return;
                                    }
                                    // The offer is sent only once ICE gathering is COMPLETE, so
                                    // the local description already includes the gathered
                                    // candidates. While gathering is still running, nothing is
                                    // sent here.
                                    if (peerConnection.iceGatheringState() == IceGatheringState.COMPLETE) {
                                        RadioService.sendOfferIfReady(service, myGeneration);
                                    }
                                    return;
            }
            default: {
                                    final int myGeneration = this.generation;
                                    final RadioService service = this.radio;
                                    // payload is the report from StatsCallback. Its generation is
                                    // the one that was current when getStats was called.
                                    final RTCStatsReport report = (RTCStatsReport)this.payload;
                                    if (myGeneration != service.generation || !service.started) {
                                        return;
                                    }
                                    // The total is the sum of bytesReceived over every inbound-rtp
                                    // entry of kind audio. For example, two audio entries at 30000
                                    // and 21200 bytes give 51200.
                                    long inboundAudioBytes = 0L;
                                    final Collection reportValues = report.getStatsMap().values();
                                    final Collection audioInboundStats =
                                            new ArrayList();
                                    // The first pass keeps only inbound audio RTP entries.
                                    for (final Object o2 : reportValues) {
                                        if (Intrinsics.areEqual(((RTCStats)o2).getType(), "inbound-rtp")
                                                && Intrinsics.areEqual(((RTCStats)o2).getMembers().get("kind"), "audio")) {
                                            audioInboundStats.add(o2);
                                        }
                                    }
                                    for (RTCStats rtcStats : (Iterable<RTCStats>) audioInboundStats) {
                                        final Object bytesReceived = rtcStats.getMembers().get("bytesReceived");
                                        // A missing or non-numeric bytesReceived counts as 0
                                        // instead of failing.
                                        final long received = (bytesReceived instanceof Number)
                                                ? ((Number)bytesReceived).longValue()
                                                : 0L;
                                        inboundAudioBytes += received;
                                    }
                                    // receivedBytes holds the last byte total seen. Progress is
                                    // counted only when the total grows while audio output is
                                    // running. For example, with receivedBytes 48000 and a
                                    // total of 51200, both stall timers are reset and 51200
                                    // becomes the new mark.
                                    if (inboundAudioBytes > service.receivedBytes && service.audioOutputRunning) {
                                        service.receivedBytes = inboundAudioBytes;
                                        service.lastProgressTime = SystemClock.elapsedRealtime();
                                        service.lastReceptionTime = SystemClock.elapsedRealtime();
                                        // The first progress of an attempt switches the status to
                                        // Live. Later progress leaves the status alone while
                                        // playing stays true.
                                        if (!service.playing) {
                                            service.playing = true;
                                            service.setStatus("Live");
                                        }
                                        // The backoff resets only once the connection has lasted
                                        // more than 30 s. For example, connectStartTime 10000 and
                                        // now 45000 give 35000 > 30000, so retryBackoff becomes 1;
                                        // progress only 20 s in keeps the current backoff.
                                        if (SystemClock.elapsedRealtime() - service.connectStartTime > 30000L) {
                                            service.retryBackoff = 1L;
                                        }
                                    }
                                    // Logs the receive state at most once every 30 s and only
                                    // while playing. freshMs is the time since the last progress.
                                    if (service.playing && SystemClock.elapsedRealtime() - service.lastReceiveLogTime >= 30000L) {
                                        service.lastReceiveLogTime = SystemClock.elapsedRealtime();
                                        Log.i(
                                                "KMCommRadio",
                                                "receive bytes=" + inboundAudioBytes
                                                        + " freshMs=" + (SystemClock.elapsedRealtime() - service.lastProgressTime)
                                                        + " output=" + service.audioOutputRunning
                                                        + " elapsedMs=" + (SystemClock.elapsedRealtime() - service.connectStartTime)
                                        );
                                    }
                                    // routeLogged marks that the route was already logged, so the
                                    // lookup below runs at most once per successful find;
                                    // releasePeer clears it for the next connection.
                                    if (service.routeLogged) {
                                        return;
                                    }
                                    // Log the selected route once: transport -> candidate pair -> local candidate
                                    final Iterable statsValues = report.getStatsMap().values();
                                    final Iterator iterator2 = statsValues.iterator();
                                    RTCStats transportStats = null;
                                    while (iterator2.hasNext()) {
                                        final Object next2 = iterator2.next();
                                        // The first transport entry that names a selected
                                        // candidate pair is used.
                                        if (Intrinsics.areEqual(((RTCStats)next2).getType(), "transport")
                                                && ((RTCStats)next2).getMembers().containsKey("selectedCandidatePairId")) {
                                            transportStats = (RTCStats)next2;
                                            break;
                                        }
                                    }
                                    // Each link can be missing. In that case nothing is logged and
                                    // routeLogged stays false, so the next report tries again.
                                    final Map<String, Object> transportMembers =
                                            transportStats != null ? transportStats.getMembers() : null;
                                    final RTCStats candidatePairStats = report.getStatsMap().get(
                                            transportMembers != null ? transportMembers.get("selectedCandidatePairId") : null
                                    );
                                    final Map<String, Object> pairMembers =
                                            candidatePairStats != null ? candidatePairStats.getMembers() : null;
                                    final RTCStats candidateStats = report.getStatsMap().get(
                                            pairMembers != null ? pairMembers.get("localCandidateId") : null
                                    );
                                    // Only a found local candidate sets routeLogged. Its
                                    // candidateType shows whether the route is host, srflx or
                                    // relay, which makes it visible whether forceRelay took
                                    // effect.
                                    if (candidateStats != null) {
                                        service.routeLogged = true;
                                        final Object candidateType = candidateStats.getMembers().get("candidateType");
                                        final Object candidateProtocol = candidateStats.getMembers().get("protocol");
                                        final Object relayProtocol = candidateStats.getMembers().get("relayProtocol");
                                        Log.i(
                                                "KMCommRadio",
                                                "route=" + candidateType
                                                        + " protocol=" + candidateProtocol
                                                        + " relayProtocol=" + relayProtocol
                                        );
                                    }
                                    return;
            }
        }
    }
    /**
     * General constructor. kind selects the branch in run, and payload must have the type that
     * branch casts to: an ArrayList of ICE servers for 0, a String for 1, an IceConnectionState
     * for 2, a PeerConnection for 3 and an RTCStatsReport otherwise. A wrong type fails with
     * ClassCastException when the task runs.
     */
    public RadioEvent(int generation, RadioService radioService, Object payload, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.radio = radioService;
        this.payload = payload;
    }

    /**
     * Shortcut for kind 1 with the offer SDP as payload. Its argument order differs from the
     * general constructor, with the generation last.
     */
    public RadioEvent(RadioService radioService, String payload, int generation) {
        this.kind = 1;
        this.radio = radioService;
        this.payload = payload;
        this.generation = generation;
    }
}
