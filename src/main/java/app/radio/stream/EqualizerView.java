/*
 * Draws one rounded vertical bar per fixed height entry in the accent color, with the row centered
 * in the view both horizontally and vertically.
 */
package app.radio.stream;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import one.kessel.kmcomm.radio.MainActivity;

/**
 * Static bar visualizer drawing the fixed [barHeights] preset as rounded bars;
 * [animating] switches between full and dimmed alpha.
 */
public final class EqualizerView extends View {
    public final int[] barHeights;
    public boolean animating;
    public final Paint paint;

    public EqualizerView(MainActivity activity) {
        super(activity);
        this.barHeights = new int[]{12, 22, 14, 32, 44, 24, 56, 36, 20, 42, 62, 28, 48, 34, 18, 40, 24, 14, 26, 10};
        // Anti-aliasing smooths the rounded bar edges.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Accessibility services do not report this view.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float density = this.getResources().getDisplayMetrics().density;
        // Spacing is the smaller of 12 dp and width/25; e.g. a width of 1000 px at density 2
        // compares 40 against 24, so 24 is used.
        float fittedSpacing = this.getWidth() / 25.0f;
        float barSpacing = 12 * density;
        if (!(fittedSpacing > barSpacing)) {
            barSpacing = fittedSpacing;
        }
        // The row spans (bars - 1) × spacing, and half the leftover width offsets the first bar so
        // the row sits centered; continuing the example, 1000 - 19 × 24 = 544, so the first bar is
        // at 272 and the last at 728, leaving 272 on each side.
        float availableWidth = this.getWidth() - (float)(this.barHeights.length - 1) * barSpacing;
        float startX = availableWidth / 2;
        Paint paint = this.paint;
        paint.setColor(UiHelper.ACCENT);
        paint.setAlpha(this.animating ? 0xFF : 75);
        int i = 0;
        for (int iterIdx = this.barHeights.length - 1, idxStep = 0; idxStep <= iterIdx; idxStep++, i++) {
            // Heights are in dp scaled to 65%, and each bar is 4 dp wide, with barXLeft marking
            // its center.
            float barHeightNorm = ((float)this.barHeights[idxStep] * density) * 0.65f;
            float barRadius = 2 * density;
            float barXLeft = (float)i * barSpacing + startX;
            canvas.drawRoundRect(barXLeft - barRadius, ((float)this.getHeight() - barHeightNorm) / (float)2, barXLeft + barRadius, ((float)this.getHeight() + barHeightNorm) / (float)2, barRadius, barRadius, paint);
        }
    }
}
