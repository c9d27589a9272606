/*
 * Pads the view by fixed margins plus the system bar insets, so its content clears the status and
 * navigation bars; the insets are returned unconsumed for further handling.
 */
package app.radio.stream;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

import one.kessel.kmcomm.radio.MainActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsListener(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        // API 30 and newer read system bar insets through the typed insets API, and older versions
        // fall back to the per-side system window inset getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
            Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
            int left = this.activity.dp(24) + insets.left;
            int top = this.activity.dp(20) + insets.top;
            int right = this.activity.dp(24) + insets.right;
            // Base padding is 24 dp on the sides and bottom and 20 dp on top, each plus that
            // side's inset.
            int bottom = this.activity.dp(24);
            view.setPadding(left, top, right, bottom + insets.bottom);
        } else {
            int left = this.activity.dp(24) + windowInsets.getSystemWindowInsetLeft();
            int top = this.activity.dp(20) + windowInsets.getSystemWindowInsetTop();
            int right = this.activity.dp(24) + windowInsets.getSystemWindowInsetRight();
            int bottom = this.activity.dp(24);
            view.setPadding(left, top, right, bottom + windowInsets.getSystemWindowInsetBottom());
        }
        return windowInsets;
    }
}
