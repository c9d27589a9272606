/*
 * Checks the playback controls from each source the system offers: notification actions,
 * MediaSession commands, audio focus changes, the noisy broadcast, default network changes and
 * task removal. Each test drives the service through Host, or calls the listener or callback the
 * service registered. It then reads the service's fields, its shadow and the status text.
 */
package one.kessel.kmcomm.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.Network;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

public class ControlsTest extends AppTest {

    /** J7: the notification's Pause, Play and Stop. */
    @Test
    public void j7NotificationControls() throws Exception {
        live();
        host.tap("Pause");
        assertEquals("Paused", status());
        // Pause only has to leave the foreground; Stop must make the service stop itself.
        assertTrue(shadowOf(service()).isForegroundStopped());
        host.tap("Play");
        assertTrue(service().started);
        assertTrue(host.until(() -> service().playing, 15000));
        host.tap("Stop");
        assertEquals("Stopped", status());
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }

    /** J8: play, pause and stop as the system hands them to the MediaSession. */
    @Test
    public void j8MediaSessionControls() throws Exception {
        media("onPlay");
        assertTrue(service().started);
        media("onPause");
        assertEquals("Paused", status());
        media("onStop");
        assertEquals("Stopped", status());
    }

    private void media(String command) throws Exception {
        // Reaches the MediaSession's private binder callback by reflection and calls the named
        // method with its String and two int arguments, the way a system media command would
        // arrive. run(100) then lets the posted call reach the service.
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callback = stub.get(service().session);
        callback.getClass().getMethod(command, String.class, int.class, int.class).invoke(callback, "test", 0, 0);
        host.run(100);
    }

    /** J9: a transient loss pauses and regaining resumes; a permanent loss pauses for good. */
    @Test
    public void j9AudioFocus() throws Exception {
        host.tap("Listen now");
        // The listener from the last focus request, which the tap just made without waiting to go
        // live.
        AudioManager.OnAudioFocusChangeListener focus =
            shadowOf(service().audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("Paused", status());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service().started);
        // After a permanent loss, a later gain must not restart playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service().started);
        assertEquals("Paused", status());
    }

    /** A refused focus request leaves playback off and says why. */
    @Test
    public void refusedFocusSaysAudioIsInUse() throws Exception {
        // Must be set before the tap, since it answers only the next focus request.
        shadowOf(service().audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        host.tap("Listen now");
        assertFalse(service().started);
        assertEquals("Audio is in use by another app", status());
    }

    /** J10: headphones unplugged pause playback. */
    @Test
    public void j10HeadphonesUnplugged() throws Exception {
        live();
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run(100);
        assertEquals("Paused", status());
        // Pausing here also releases the connection.
        assertNull(service().peerConnection);
    }

    /** J11: a new default network, then the loss of it, each reconnect. */
    @Test
    public void j11NetworkChange() throws Exception {
        live();
        Network wifi = ShadowNetwork.newInstance(42);
        // Takes the first registered network callback; calling it directly stands for the system
        // reporting the change.
        ConnectivityManager.NetworkCallback callback = shadowOf(service().network).getNetworkCallbacks().iterator().next();
        callback.onAvailable(wifi);
        host.run(50);
        // Both a new network and the loss of it force a reconnect, shown as retrying until the
        // service is playing again.
        assertEquals("Connection interrupted – retrying …", status());
        assertTrue(host.until(() -> service().playing, 15000));
        callback.onLost(wifi);
        host.run(50);
        assertEquals("Connection interrupted – retrying …", status());
        assertTrue(host.until(() -> service().playing, 15000));
    }

    /** J14: a removed task stops an idle service, not a playing one; onDestroy releases everything. */
    @Test
    public void j14TaskRemovedAndDestroy() throws Exception {
        live();
        // While playing, a removed task leaves the service running.
        service().onTaskRemoved(null);
        assertTrue(service().playing);
        host.radio.destroy();
        assertNull(service().peerConnection);
        assertFalse(service().wake.isHeld());
        assertTrue(shadowOf(service().network).getNetworkCallbacks().isEmpty());
        assertFalse(shadowOf(host.app).hasReceiverForIntent(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
        assertTrue(host.until(() -> Host.server.sessions() == 0, 5000));
        // The executor is checked only after 21 clock seconds; the test expects it to be shut down
        // by then, not at destroy.
        fast(21);
        assertTrue(service().executor.isShutdown());
    }

    /** J14: an idle service shuts down when its task is removed. */
    @Test
    public void j14IdleServiceStopsWithItsTask() {
        // With nothing playing, the same call stops the service and shows Stopped.
        service().onTaskRemoved(null);
        assertEquals("Stopped", status());
        assertTrue(shadowOf(service()).isStoppedBySelf());
    }
}
