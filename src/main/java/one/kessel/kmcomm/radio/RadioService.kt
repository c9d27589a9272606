/*
 * Runs a foreground radio playback service built around a WebRTC peer connection. onCreate sets up
 * audio focus, a media session, a wake lock, a noisy-audio receiver and a network callback, and
 * onDestroy tears them down. PLAY, PAUSE and STOP intent actions go to startPlayback,
 * pausePlayback and shutdown, which keep started, playing and playRequested in step. The
 * generation counter is bumped by every releasePeer, so sendOfferIfReady can ignore work from an
 * earlier attempt. Failed attempts go through scheduleRetry with a doubling delay, and setStatus
 * pushes the current state to the media session, the notification and the bound listener.
 */
package one.kessel.kmcomm.radio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import app.radio.stream.AudioFocusHandler
import app.radio.stream.RadioBinder
import app.radio.stream.MediaSessionCallback
import app.radio.stream.MenuActionHandler
import app.radio.stream.NetworkMonitorCallback
import app.radio.stream.RadioEvent
import app.radio.stream.RadioTask
import app.radio.stream.ServiceTask
import app.radio.stream.StopReceiver
import app.radio.stream.UiHelper
import app.radio.stream.WatchdogTask
import app.result.Pair

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.Executors

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.audio.JavaAudioDeviceModule

class RadioService : Service() {
    /**
     * Main-thread handler that runs the focus listener, media session callbacks, the watchdog and
     * delayed retry and cleanup tasks.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Two worker threads that run RadioTask, RadioEvent and ServiceTask jobs off the main thread.
     */
    @JvmField
    val executor = Executors.newFixedThreadPool(2)
    lateinit var wake: PowerManager.WakeLock
    lateinit var audio: AudioManager
    lateinit var focus: AudioFocusRequest
    lateinit var session: MediaSession
    lateinit var network: ConnectivityManager
    @JvmField
    var audioDeviceModule: JavaAudioDeviceModule? = null
    @JvmField
    var peerFactory: PeerConnectionFactory? = null
    @JvmField
    var peerConnection: PeerConnection? = null
    @JvmField
    var sessionUrl: String? = null
    /**
     * Bumped by each releasePeer. startConnecting passes the current value to RadioTask, and
     * sendOfferIfReady acts only while that value still matches. Example: releasePeer turns 4 into
     * 5 and RadioTask gets 5; a pause then bumps it to 6, so a later call carrying 5 does nothing.
     */
    @JvmField
    var generation = 0
    /**
     * Pending delayed retry, or null. scheduleRetry will not queue a second one, and releasePeer
     * removes it from the handler.
     */
    @JvmField
    var retryTask: ServiceTask? = null
    @JvmField
    var playRequested = false
    @JvmField
    var resumeOnFocusGain = false
    var foregroundActive = false
    /**
     * When false, setStatus stops reposting notification 1; shutdown clears it before its final
     * status updates.
     */
    var notificationVisible = false
    /**
     * Set in onDestroy so that a late startPlayback becomes a no-op.
     */
    @JvmField
    var destroyed = false
    @JvmField
    var forceRelay = false
    /**
     * Lets sendOfferIfReady queue at most one RadioEvent per connection; releasePeer clears it.
     */
    var offerInFlight = false
    /**
     * Seconds to wait before the next retry. startPlayback resets it to 1, and scheduleRetry
     * doubles it up to 30.
     */
    @JvmField
    var retryBackoff = INITIAL_RETRY_DELAY_SEC
    @JvmField
    var lastProgressTime = 0L
    @JvmField
    var connectStartTime = 0L
    @JvmField
    var lastReceptionTime = 0L
    @JvmField
    var lastReceiveLogTime = 0L
    @JvmField
    var lastStatusRequestTime = 0L
    @JvmField
    var receivedBytes = 0L
    @JvmField
    var activeNetwork: Network? = null

    /**
     * Volatile so that a write on one thread is seen by others; releasePeer resets it to false.
     */
    @Volatile
    @JvmField
    var audioOutputRunning = false
    val noisyReceiver = StopReceiver(this)
    val networkCallback = NetworkMonitorCallback(this)
    val watchdog = WatchdogTask(this)
    @JvmField
    var stateListener: MenuActionHandler? = null
    @JvmField
    var started = false
    @JvmField
    var playing = false
    @JvmField
    var statusRequestPending = false
    @JvmField
    var routeLogged = false
    @JvmField
    var statusText: String = ""
    @JvmField
    var listenerCount: Int? = null

    override fun onCreate() {
        super.onCreate()
        this.audio = getSystemService(AudioManager::class.java) as AudioManager
        this.network =
            getSystemService(ConnectivityManager::class.java) as ConnectivityManager
        this.wake = (getSystemService(PowerManager::class.java) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "KMCommRadio:Playback"
        )
        // The lock is not reference-counted, so a single release frees it no matter how often
        // acquire ran.
        this.wake.setReferenceCounted(false)
        // The request uses media usage with speech content. setWillPauseWhenDucked makes the
        // system report ducking to AudioFocusHandler instead of lowering the volume itself.
        this.focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setWillPauseWhenDucked(true)
            .setOnAudioFocusChangeListener(AudioFocusHandler(this), this.mainHandler)
            .build()
        // The session is made active at once; startConnecting reactivates it and shutdown
        // deactivates it.
        this.session = MediaSession(this, "KMComm Radio").apply {
            setCallback(MediaSessionCallback(this@RadioService), this@RadioService.mainHandler)
            setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, "KMComm Radio")
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "Example Racing")
                    .build()
            )
            setSessionActivity(
                PendingIntent.getActivity(
                    this@RadioService,
                    0,
                    Intent(this@RadioService, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            isActive = true
        }
        val notificationManager = getSystemService(
            NotificationManager::class.java
        ) as NotificationManager
        // The channel id "playback" is the one buildNotification posts to. Low importance keeps
        // frequent status updates silent.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                "playback",
                "KMComm Radio",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // On API 33 and later the receiver is registered as not exported; older releases lack that
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                this.noisyReceiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                this.noisyReceiver,
                IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            )
        }
        // Takes a snapshot of the current network before the default-network callback is
        // registered.
        this.activeNetwork = this.network.getActiveNetwork()
        this.network.registerDefaultNetworkCallback(this.networkCallback)
        setStatus(UiHelper.localized(this, "Bereit", "Ready"))
        // The watchdog is posted right away and removed again in onDestroy.
        this.mainHandler.post(
            this.watchdog
        )
    }

    override fun onBind(intent: Intent): IBinder? {
        return RadioBinder(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val str = if (intent != null) intent.getAction() else null
        if (str != null) {
            // Matching uses hashCode followed by an equals check, so an unknown action with a
            // colliding hash still does nothing.
            when (str.hashCode()) {
                -1265056510 -> {
                    if (str == "one.kessel.kmcomm.radio.PLAY") {
                        // force_relay falls back to the last forceRelay value when the extra is
                        // absent.
                        startPlayback(
                            intent!!.getBooleanExtra(
                                "force_relay",
                                this.forceRelay
                            )
                        )
                    }
                }

                -1264959024 -> {
                    if (str == "one.kessel.kmcomm.radio.STOP") {
                        shutdown()
                    }
                }

                -562354744 -> {
                    if (str == "one.kessel.kmcomm.radio.PAUSE") {
                        pausePlayback(false)
                    }
                }
            }
        }
        // After being killed, the service is not recreated with a null intent.
        return START_NOT_STICKY
    }

    /**
     * Removing the task stops the service only when nothing is started; an active stream keeps
     * running in the foreground.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        if (!this.started) {
            shutdown()
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // destroyed and started are set first, so startPlayback and startConnecting refuse to run
        // during teardown.
        this.destroyed = true
        this.started = false
        this.playRequested = false
        // releasePeer closes and disposes the peer connection before the factory and audio module
        // below are disposed.
        releasePeer()
        this.mainHandler.removeCallbacks(
            this.watchdog
        )
        if (this.wake.isHeld()) {
            this.wake.release()
        }
        this.audio.abandonAudioFocusRequest(this.focus)
        this.network.unregisterNetworkCallback(this.networkCallback)
        unregisterReceiver(this.noisyReceiver)
        this.session.release()
        if (this.peerFactory != null) {
            this.peerFactory!!.dispose()
        }
        if (this.audioDeviceModule != null) {
            this.audioDeviceModule!!.release()
        }
        // A ServiceTask with code 0 runs on the main handler 20 seconds after the service is gone.
        this.mainHandler.postDelayed(ServiceTask(this, 0), 20000)
        super.onDestroy()
    }

    fun startPlayback(forceRelay: Boolean) {
        // Ignored while already started or after onDestroy.
        if (this.started || this.destroyed) {
            return
        }
        this.forceRelay = forceRelay
        this.playRequested = true
        this.resumeOnFocusGain = false
        this.foregroundActive = true
        this.notificationVisible = true
        // The foreground notification 1 is shown before audio focus is requested; if focus is
        // denied, pausePlayback detaches it again.
        startForeground(1, buildNotification())
        if (this.audio.requestAudioFocus(this.focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            pausePlayback(false)
            // This status replaces the Paused text that pausePlayback has just set.
            setStatus(
                UiHelper.localized(
                    this,
                    "Audio wird von einer anderen App verwendet", "Audio is in use by another app"
                )
            )
            return
        }
        // started becomes true only once focus is granted, and that is what the guard above
        // checks.
        this.started = true
        this.playing = false
        this.retryBackoff = INITIAL_RETRY_DELAY_SEC
        this.lastReceptionTime = SystemClock.elapsedRealtime()
        // Timed acquire: the lock lapses after 60 s unless it is acquired again.
        wake.acquire(60000L)
        startConnecting()
    }

    fun startConnecting() {
        if (!this.started) {
            return
        }
        // releasePeer bumps generation, so the value read next belongs to this attempt only.
        releasePeer()
        val i = this.generation
        this.connectStartTime = SystemClock.elapsedRealtime()
        // Each new connection attempt starts with a cleared lastProgressTime.
        this.lastProgressTime = 0L
        setStatus(UiHelper.localized(this, "Verbinde …", "Connecting …"))
        this.session.setActive(true)
        this.executor.execute(
            RadioTask(this, i, 0)
        )
    }

    fun setStatus(text: String) {
        this.statusText = text
        Log.i("KMCommRadio", "state=" + text)
        // The state is PLAYING at speed 1 while playing, BUFFERING while started but not yet
        // playing, and otherwise PAUSED at speed 0.
        this.session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_STOP)
                .setState(if (this.playing) PlaybackState.STATE_PLAYING else if (this.started) PlaybackState.STATE_BUFFERING else PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, if (this.playing) 1.0f else 0.0f)
                .build()
        )
        if (this.notificationVisible) {
            (getSystemService(NotificationManager::class.java) as NotificationManager).notify(
                1,
                buildNotification()
            )
        }
        // Lets the bound activity's handler react to every status change.
        if (this.stateListener != null) {
            this.stateListener!!.execute()
        }
    }

    fun buildNotification(): Notification {
        // Action 0 (play/pause) and action 1 (stop) both show in the compact view. The play/pause
        // action uses request code 1 with FLAG_UPDATE_CURRENT, so one PendingIntent flips between
        // PAUSE and PLAY as started changes. Stop uses code 2, so the two never overwrite each
        // other. The notification is ongoing only while started.
        return Notification.Builder(this, "playback")
            .setSmallIcon(R.drawable.ic_radio)
            .setContentTitle("KMComm Radio")
            .setContentText(this.statusText)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(this.session.getSessionToken())
                    .setShowActionsInCompactView(0, 1)
            )
            .addAction(
                Notification.Action.Builder(
                    if (this.started) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    (if (this.started) "Pause" else "Play"),
                    PendingIntent.getService(
                        this,
                        1,
                        Intent(this, RadioService::class.java)
                            .setAction((if (this.started) "one.kessel.kmcomm.radio.PAUSE" else "one.kessel.kmcomm.radio.PLAY")),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).build()
            )
            .addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel, "Stop",
                    PendingIntent.getService(
                        this,
                        2,
                        Intent(this, RadioService::class.java).setAction("one.kessel.kmcomm.radio.STOP"),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                ).build()
            )
            .setOngoing(this.started)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .build()
    }

    fun pausePlayback(keepRequest: Boolean) {
        // keepRequest leaves the play request, resume flag and audio focus in place; only the
        // connection, wake lock and foreground state are dropped.
        if (!keepRequest) {
            this.playRequested = false
            this.resumeOnFocusGain = false
        }
        // releasePeer below also cancels any pending retry and discards the current session.
        this.started = false
        this.playing = false
        releasePeer()
        if (this.wake.isHeld()) {
            this.wake.release()
        }
        if (!keepRequest) {
            this.audio.abandonAudioFocusRequest(this.focus)
        }
        setStatus(UiHelper.localized(this, "Pausiert", "Paused"))
        // STOP_FOREGROUND_DETACH leaves the notification on screen after the service leaves the
        // foreground, so its controls stay reachable.
        if (this.foregroundActive) {
            stopForeground(STOP_FOREGROUND_DETACH)
            this.foregroundActive = false
        }
    }

    fun shutdown() {
        // Cleared first so that setStatus, called in pausePlayback and below, does not repost
        // notification 1 after it is cancelled.
        this.notificationVisible = false
        pausePlayback(false)
        this.session.setActive(false)
        // Removes the notification that pausePlayback left detached, then cancels it again by id.
        stopForeground(STOP_FOREGROUND_REMOVE)
        (getSystemService(NotificationManager::class.java) as NotificationManager).cancel(1)
        setStatus(UiHelper.localized(this, "Gestoppt", "Stopped"))
        stopSelf()
    }

    fun scheduleRetry() {
        // Runs only while started and with no retry already pending.
        if (!this.started || this.retryTask != null) {
            return
        }
        this.playing = false
        // releasePeer sets retryTask to null, so the new task must be stored after this call.
        releasePeer()
        setStatus(
            UiHelper.localized(
                this,
                "Verbindung unterbrochen – neuer Versuch …",
                "Connection interrupted – retrying …"
            )
        )
        val runnable =
            ServiceTask(this, 1)

        this.retryTask = runnable
        // Successive delays are 1, 2, 4, 8 and 16 seconds, then 30, and stay at 30 until
        // startPlayback resets them.
        this.mainHandler.postDelayed(runnable, this.retryBackoff * 1000)
        // Exponential backoff, capped
        this.retryBackoff =
            Math.min(this.retryBackoff * 2, MAX_RETRY_DELAY_SEC)
    }

    fun releasePeer() {
        // Bumped first so that anything tagged with the old generation is ignored by
        // sendOfferIfReady.
        this.generation++
        if (this.retryTask != null) {
            this.mainHandler.removeCallbacks(this.retryTask!!)
        }
        this.retryTask = null
        if (this.peerConnection != null) {
            // Audio playout is switched off before the connection is closed and disposed.
            this.peerConnection!!.setAudioPlayout(false)
            this.peerConnection!!.close()
            this.peerConnection!!.dispose()
        }
        this.peerConnection = null
        this.audioOutputRunning = false
        // The old session URL is copied and handed to a ServiceTask with code 3 on the executor
        // before the field is cleared. Once the executor is shut down, that hand-off is skipped.
        if (this.sessionUrl != null) {
            val url = this.sessionUrl
            if (!this.executor.isShutdown()) {
                this.executor.execute(
                    ServiceTask(this, url!!, 3)
                )
            }
        }
        this.sessionUrl = null
        this.offerInFlight = false
        this.receivedBytes = 0
        this.routeLogged = false
    }

    companion object {
        /**
         * Queues a RadioEvent carrying the local description text only if i is the current
         * generation, playback is started, no offer is queued yet and a local description exists;
         * otherwise it returns without effect.
         */
        @JvmStatic fun sendOfferIfReady(radioService: RadioService, i: Int) {
            if (i == radioService.generation && radioService.started && !radioService.offerInFlight) {
                val description = radioService.peerConnection?.localDescription?.description
                if (description != null) {
                    radioService.offerInFlight = true
                    radioService.executor.execute(RadioEvent(radioService, description, i))
                }
            }
        }

        @JvmStatic @JvmOverloads fun sendHttpRequest(url: String?, method: String = "GET", body: String? = null): Pair {
            val conn = URI(url).toURL()
                .openConnection() as HttpURLConnection
            try {
                conn.setRequestMethod(method)
                // Connect and read each time out after 7 s. Redirects are not followed, so a
                // Location header reaches the check below.
                conn.setConnectTimeout(7000)
                conn.setReadTimeout(7000)
                conn.setInstanceFollowRedirects(false)
                if (body != null) {
                    conn.setDoOutput(true)
                    // A body is sent as SDP, encoded as UTF-8.
                    conn.setRequestProperty("Content-Type", "application/sdp")
                    conn.getOutputStream().use { stream ->
                        stream.write(
                            body.toByteArray(
                                Charsets.UTF_8
                            )
                        )
                    }
                }
                val responseCode: Int = conn.getResponseCode()
                // Any status outside 200–299 throws; for example, 404 produces "HTTP 404".
                if (200 > responseCode || responseCode >= 300) {
                    throw IllegalStateException("HTTP " + responseCode)
                }
                val header = conn.getHeaderField("Location")
                // A relative Location such as /live/whep/abc is resolved against the request URL.
                // In the check, port -1 means no explicit port and is accepted alongside 443.
                val resolve = if (header != null) URI(url).resolve(header) else null
                // Only accept session locations on the expected HTTPS endpoint
                if (resolve != null && (resolve.scheme != "https" || resolve.host != "radio.example" || !listOf(
                        -1,
                        443
                    ).contains(resolve.port) || !resolve.path.startsWith("/live/whep/"))
                ) {
                    throw IllegalStateException("Invalid session location")
                }
                // Reads the whole body as UTF-8. The finally block disconnects even when a check
                // above throws.
                BufferedReader(InputStreamReader(conn.getInputStream(), Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { reader ->
                    return Pair(
                        reader.readText(),
                        resolve?.toString()
                    )
                }
            } finally {
                conn.disconnect()
            }
        }

        /**
         * Retry delays in seconds.
         */
        private const val INITIAL_RETRY_DELAY_SEC = 1L
        private const val MAX_RETRY_DELAY_SEC = 30L
    }
}
