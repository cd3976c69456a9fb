/*
 * Frame layout whose height is always forced to size pixels, while its width follows the parent's
 * measure spec.
 */
package app.launcher;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class FixedSizeFrameLayout extends FrameLayout {
    public final int size;

    public FixedSizeFrameLayout(Context context, int size) {
        super(context);
        this.size = size;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
    }
}
