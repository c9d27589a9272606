/*
 * Hands each stats report to mainHandler as RadioEvent kind 4, tagged with the generation that was
 * current when WatchdogTask requested it. A report from a replaced connection is therefore dropped
 * before it can move the progress counters.
 */
package app.radio.stream;

import livekit.org.webrtc.RTCStatsCollectorCallback;
import livekit.org.webrtc.RTCStatsReport;

import one.kessel.kmcomm.radio.RadioService;

public final class StatsCallback implements RTCStatsCollectorCallback {
    public final RadioService radio;
    public final int generation;
    public StatsCallback(RadioService radioService, int generation) {
        super();
        this.radio = radioService;
        this.generation = generation;
    }

    public final void onStatsDelivered(RTCStatsReport report) {
        final RadioService radio = this.radio;
        radio.mainHandler.post(new RadioEvent(this.generation, radio, report, 4));
    }
}
