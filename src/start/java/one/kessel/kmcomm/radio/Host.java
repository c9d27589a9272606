package one.kessel.kmcomm.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import radio.backend.StubServer;

/**
 * The host's part that Android plays on a phone, done under Robolectric for the start and the
 * tests: the stand-in backend of stubs/server, MainActivity bound to RadioService, each started
 * service intent delivered, and the main looper run in real time.
 */
public final class Host {
    public static StubServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<RadioService> radio = Robolectric.buildService(RadioService.class);
    public ActivityController<MainActivity> screen;
    private int startId;

    public Host(Intent launch) throws IOException {
        if (server == null) server = StubServer.start();
        radio.create();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, RadioService.class), radio.get().onBind(launch));
        screen = Robolectric.buildActivity(MainActivity.class, launch).create();
    }

    /** Shows the created screen, which binds RadioService. */
    public void open() {
        screen.start().postCreate(null).resume().visible();
    }

    public RadioService service() { return radio.get(); }

    public MainActivity activity() { return screen.get(); }

    /** Delivers the intents that were started, as Android would, to RadioService. */
    public void deliver() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            radio.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** Runs the main looper in real time for the given milliseconds. */
    public void run(long millis) {
        until(() -> false, millis);
    }

    /** Runs the main looper in real time until the condition holds; false after the time given. */
    public boolean until(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Taps what a person sees: a button on screen or in the dialog, or a notification action. */
    public void tap(String text) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView onScreen = find(activity().getWindow().getDecorView(), text);
        if (dialog != null && dialog.isShowing() && text.equals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString())) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else if (onScreen != null) {
            onScreen.performClick();
            // The language button recreates the screen.
            if (activity().isFinishing() || activity().isDestroyed()) screen = screen.recreate();
        } else {
            Notification shown = notification();
            Notification.Action action = null;
            for (Notification.Action a : shown == null ? new Notification.Action[0] : shown.actions) {
                if (text.contentEquals(a.title)) action = a;
            }
            if (action == null) throw new IllegalArgumentException("nothing to tap: " + text);
            action.actionIntent.send();
        }
        run(50);
    }

    /** The notification RadioService shows, or null. */
    public Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    public static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Closes the app: the screen stopped and destroyed, the service unbound and destroyed. */
    public void close() {
        screen.pause().stop().destroy();
        if (!service().destroyed) radio.destroy();
        until(() -> server.sessions() == 0, 5000);
    }
}
