/*
 * Runs one of the activity's menu actions, chosen by a code fixed at construction. The actions
 * toggle the UI language, start or stop the radio service, or show the bundled license text, and
 * any other code refreshes the activity. Exceptions from any action, checked ones included, are
 * rethrown unchanged without being declared.
 */
package app.radio.stream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.text.Charsets;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;

import one.kessel.kmcomm.radio.MainActivity;
import one.kessel.kmcomm.radio.RadioService;

public final class MenuActionHandler {

    public final MainActivity activity;
    public final int actionCode;

    public MenuActionHandler(MainActivity mainActivity, int actionCode) {
        this.actionCode = actionCode;
        this.activity = mainActivity;
    }

    public final void execute() {
        try {
            MainActivity mainActivity = this.activity;
            switch (this.actionCode) {
                case 0: {
                    // Flips the stored language between de and en based on the one currently in
                    // effect, so a system-locale fallback also toggles; recreate then rebuilds the
                    // activity with the new strings.
                    mainActivity.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("language", UiHelper.loadLanguage(mainActivity).equals("de") ? "en" : "de").apply();
                    mainActivity.recreate();
                    return;
                }
                case 1: {
                    RadioService radioService = this.activity.service;
                    // A missing or not-yet-started service is started as a foreground service with
                    // the PLAY action, passing along the force_relay flag from the activity's
                    // launching intent (false when absent); a running service is shut down
                    // instead.
                    if (radioService == null || !radioService.started) {
                        this.activity.startForegroundService(new Intent(mainActivity, RadioService.class).setAction("one.kessel.kmcomm.radio.PLAY").putExtra("force_relay", mainActivity.getIntent().getBooleanExtra("force_relay", false)));
                        return;
                    }
                    radioService.shutdown();
                    return;
                }
                case 2: {
                    TextView textView = new TextView(mainActivity);
                    // Reads the whole license asset as UTF-8 text; if opening fails, the outer
                    // catch rethrows that failure.
                    InputStream stream = this.activity.getAssets().open("LICENSES.txt");
                    Intrinsics.checkNotNullExpressionValue(stream, "open(...)");
                    InputStreamReader streamReader = new InputStreamReader(stream, Charsets.UTF_8);
                    BufferedReader reader = new BufferedReader(streamReader, ConstantsKt.DEFAULT_BUFFER_SIZE);
                    String text;
                    try {
                        text = TextStreamsKt.readText(reader);
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            // Closes the reader while keeping the original failure.
                            CloseableKt.closeFinally(reader, e);
                        }
                    }
                    // Closes the reader on the success path; on the failure path the block above
                    // has already closed it.
                    reader.close();
                    textView.setText(text);
                    textView.setTextSize(12.0f);
                    int left = this.activity.dp(16);
                    int top = this.activity.dp(12);
                    int right = this.activity.dp(16);
                    int bottom = this.activity.dp(12);
                    textView.setPadding(left, top, right, bottom);
                    // The text sits in a scroll view so long license text stays readable inside
                    // the dialog, and OK only dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setTitle(UiHelper.localized(mainActivity, "Lizenzen", "Licenses"));
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.addView(textView);
                    builder.setView(scrollView).setPositiveButton("OK", null).show();
                    return;
                }
                default: {
                    MainActivity.refresh(mainActivity);
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow always throws; writing throw here marks this path as ending.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (such as from opening the asset) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is not checked at run time, so the original throwable, checked or not,
        // leaves as is.
        throw (T) thrown;
    }
}
