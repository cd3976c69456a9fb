/*
 * Draws up to 21 rounded bars from activity.levels, each centred on the view's midline. Its height
 * is a 3 dp minimum plus the level times the remaining height. The alpha rises from 33 at each end
 * to the full 200 at the sixth bar in.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import aura.tv.launcher.AuraSearchActivity;

/** Voice-input level bars, centred vertically and fading out toward both ends. */
public final class WaveformView extends View {
    public final float barWidth;
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float barGap;
    public final AuraSearchActivity activity;

    public WaveformView(AuraSearchActivity activity, Context ctx) {
        super(ctx);
        this.activity = activity;
        this.barPaint.setColor(LauncherHelper.withAlpha(activity.theme.accentColor, 200));
        // A software layer is set on the view and applies to the drawRoundRect calls in onDraw.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.barWidth = activity.dp(4);
        this.barGap = activity.dp(4);
    }

    @Override public void onDraw(Canvas c) {
        super.onDraw(c);
        float h = getHeight(), mid = h / 2f;
        int n = Math.min(21, activity.levels.length);
        for (int i = 0; i < n; i++) {
            int d = Math.min(i, n - 1 - i);
            // d is the distance to the nearer end. With 21 bars, bar 0 gets 200 × 1/6 ≈ 33, and
            // bars 5 to 15 get 200.
            barPaint.setAlpha((int) (200 * Math.min(1f, (d + 1) / 6f)));
            float bh = (float) activity.dp(3) + (float) activity.levels[i] * (h - activity.dp(3));
            // Bars start half a gap from the left edge and step by width plus gap, so with 4 dp
            // each bar i starts at 2 dp + 8 dp × i.
            float x = barGap / 2f + (barWidth + barGap) * i, top = mid - bh / 2f;
            c.drawRoundRect(x, top, x + barWidth, top + bh, barWidth / 2f, barWidth / 2f, barPaint);
        }
    }
}
