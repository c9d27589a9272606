/*
 * Applies SDP results on mainHandler for one connection attempt. Kind 0 takes the server's answer
 * and session URL from RadioEvent kind 1 and sets the answer as the remote description. Any other
 * kind, 1 from OfferSdpObserver, sets a freshly created offer as the local description, and
 * LocalSdpObserver continues from there. Both branches compare the attempt's generation with the
 * service and skip stale work.
 */
package app.radio.stream;

import java.util.concurrent.ExecutorService;

import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.SessionDescription;

import one.kessel.kmcomm.radio.RadioService;

public final class SessionDescriptionTask implements Runnable {
    public final int kind;
    public final int generation;
    public final RadioService radio;
    public final Object data;
    public final Object extra;
    public void run() {
        switch (this.kind) {
            case 0: {
                                    final String sessionUrl = (String)this.data;
                                    final String answerSdp = (String)this.extra;
                                    final RadioService service = this.radio;

                                    // A stale answer is not applied. Its session URL goes to
                                    // ServiceTask kind 3 on the executor instead.
                                    if (this.generation != service.generation || !service.started) {
                                        final ExecutorService executor = service.executor;
                                        // execute on a shut-down ExecutorService throws
                                        // RejectedExecutionException, so the hand-off is skipped
                                        // once the executor has been shut down.
                                        if (!executor.isShutdown()) {
                                            executor.execute(new ServiceTask(service, sessionUrl, 3));
                                        }
                                        return;
                                    }

                                    // Only the current attempt's session URL is stored on the
                                    // service.
                                    service.sessionUrl = sessionUrl;
                                    final PeerConnection peerConnection = service.peerConnection;
                                    // If there is no peer connection, the answer is dropped. A
                                    // failure to set the remote description retries through
                                    // SdpFailureObserver.
                                    if (peerConnection != null) {
                                        peerConnection.setRemoteDescription(
                                                new SdpFailureObserver(service, this.generation),
                                                new SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
                                        );
                                    }
                                    return;
            }
            default: {
                                    // data is the peer connection that created the offer, and
                                    // extra is the offer itself.
                                    final PeerConnection peerConnection = (PeerConnection)this.data;
                                    final SessionDescription sessionDescription = (SessionDescription)this.extra;
                                    final RadioService service = this.radio;

                                    if (this.generation != service.generation || !service.started) {
                                        return;
                                    }

                                    peerConnection.setLocalDescription(
                                            new LocalSdpObserver(service, this.generation, peerConnection),
                                            sessionDescription
                                    );
                                    return;
            }
        }
    }
    public SessionDescriptionTask(int generation, RadioService radioService, Object data, Object extra, int kind) {
        this.kind = kind;
        this.generation = generation;
        this.radio = radioService;
        this.data = data;
        this.extra = extra;
    }
}
