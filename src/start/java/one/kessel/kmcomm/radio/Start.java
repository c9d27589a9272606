/*
 * Drives the app from standard input so a person can try it by hand. main runs this class through
 * JUnit so that Robolectric sets up Android first. run then hands each input line either to
 * Host.tap or, for "wait N", to real-time looper runs. A reader thread fills a queue, so the main
 * thread can keep the looper going while input blocks. After every step, show prints the screen,
 * notification and dialog, but only when that snapshot has changed, and end of input closes the
 * app.
 */
package one.kessel.kmcomm.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app under Robolectric, with the host's part done by Host. Each line on
 * standard input is the text of something to tap, or "wait N" seconds; end of input closes the app.
 * What a person would see is printed whenever it changes.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    /**
     * Queue marker for the end of input. Lines are trimmed, which strips a lone NUL, so no typed
     * line can ever equal it.
     */
    private static final String END = "\0";

    public static void main(String[] args) {
        // Running through JUnitCore lets the RobolectricTestRunner build the Android environment
        // before run starts; the exit code is 0 only if it passed.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        // As a daemon, the reader cannot keep the JVM alive after run returns while readLine still
        // blocks.
        reader.setDaemon(true);
        reader.start();
        Host host = new Host(new Intent(Intent.ACTION_MAIN));
        String shown = show(host, "");
        host.open();
        // poll gives null after 100 ms without input, and that null falls to the last branch, so
        // the looper keeps running between lines.
        for (String line; !END.equals(line = lines.poll(100, TimeUnit.MILLISECONDS)); ) {
            if (line != null && line.startsWith("wait ")) {
                // For example, "wait 1.5" waits 1500 ms, run in 100 ms slices with a print check
                // after each, so timed changes show as they happen.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(line.substring(5)) * 1000);
                while (System.currentTimeMillis() < end) {
                    host.run(100);
                    shown = show(host, shown);
                }
            } else if (line != null && !line.isEmpty()) {
                System.out.println("> " + line);
                // An IllegalArgumentException from tap means that no dialog button, screen text or
                // notification action had that text; its message is printed and input goes on.
                try {
                    host.tap(line);
                } catch (IllegalArgumentException e) {
                    System.out.println(e.getMessage());
                }
            } else {
                host.run(100);
            }
            shown = show(host, shown);
        }
        host.close();
        System.out.println("closed");
    }

    /** Prints the screen, the notification and an open dialog when they differ from the last print. */
    private static String show(Host host, String last) {
        MainActivity screen = host.activity();
        StringBuilder now = new StringBuilder()
            .append("status:       ").append(screen.status.getText()).append('\n')
            .append("button:       ").append(screen.play.getText()).append('\n')
            .append("listeners:    ").append(screen.listeners.getText()).append('\n');
        Notification notification = host.notification();
        if (notification != null) {
            now.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(" - ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            for (Notification.Action action : notification.actions) now.append(" [").append(action.title).append(']');
            now.append('\n');
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            now.append("dialog:       ").append(shadowOf(dialog).getTitle()).append('\n')
                .append(((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText()).append('\n');
        }
        if (!now.toString().equals(last)) System.out.println(now);
        return now.toString();
    }
}
