/*
 * Runs a periodic check that reposts itself every 2 s on mainHandler until the service is
 * destroyed. While started, it renews a 60 s wake lock, stops playback after five minutes without
 * reception, schedules a reconnect when progress stalls, and requests stats that come back through
 * StatsCallback. It also starts a listener-count request while the service is started or a state
 * listener is set.
 */
package app.radio.stream;

import android.os.PowerManager;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;
import livekit.org.webrtc.PeerConnection;

import one.kessel.kmcomm.radio.RadioService;

public final class WatchdogTask implements Runnable {
    public final RadioService radio;
    public WatchdogTask(RadioService radioService) {
        super();
        this.radio = radioService;
    }

    public final void run() {
        if (this.radio.destroyed) {
            // Returning here skips the repost at the end, which ends the loop.
            return;
        }
        if (this.radio.started) {
            final PowerManager.WakeLock wakeLock = this.radio.wake;
            // wake must be set before the service starts; otherwise this throws.
            if (wakeLock == null) {
                Intrinsics.throwUninitializedPropertyAccessException("wake");
                throw null;
            }
            wakeLock.acquire(60_000L);
            // lastReceptionTime moves only when received bytes grow, so five minutes without audio
            // data stops playback.
            if (SystemClock.elapsedRealtime() - this.radio.lastReceptionTime >= 5L * 60L * 1000L) {
                this.radio.pausePlayback(false);
                final RadioService radio = this.radio;
                radio.setStatus(UiHelper.localized(radio, "Seit fünf Minuten kein Empfang. Bitte erneut starten.", "No reception for five minutes. Please start again."));
            } else if (this.radio.retryTask == null) {
                final long elapsedRealtime = SystemClock.elapsedRealtime();
                // Before any progress, the wait is 30 s counted from connectStartTime; after
                // progress, it is 12 s from the last progress. For example, lastProgressTime
                // 100000 and now 113000 give 13000 > 12000, which triggers a retry.
                final long since = (this.radio.lastProgressTime <= 0L) ? this.radio.connectStartTime : this.radio.lastProgressTime;
                final int timeout = (this.radio.lastProgressTime > 0L) ? 12_000 : 30_000;
                if (elapsedRealtime - since > timeout) {
                    this.radio.scheduleRetry();
                }
            }
            final int generation = this.radio.generation;
            final PeerConnection peerConnection = this.radio.peerConnection;
            if (peerConnection != null) {
                // The generation is read before the request, so the report is judged against the
                // attempt that was current when it was asked for.
                peerConnection.getStats(new StatsCallback(this.radio, generation));
            }
        }
        // At most one ServiceTask kind 2 runs at a time and at most once per 5 s.
        // lastStatusRequestTime is stamped before it starts.
        if ((this.radio.started || this.radio.stateListener != null) && !this.radio.statusRequestPending && SystemClock.elapsedRealtime() - this.radio.lastStatusRequestTime > 5_000L) {
            this.radio.statusRequestPending = true;
            this.radio.lastStatusRequestTime = SystemClock.elapsedRealtime();
            this.radio.executor.execute(new ServiceTask(this, this.radio, 2));
        }
        this.radio.mainHandler.postDelayed(this, 2_000L);
    }
}
