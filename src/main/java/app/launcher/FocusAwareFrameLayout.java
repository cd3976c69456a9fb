/*
 * Limits directional focus moves out of the launcher's content area. When the fallback is a
 * category tab, it is chosen from the activity's content frame and selectedSection.
 */
package app.launcher;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import aura.tv.launcher.AuraActivity;

public final class FocusAwareFrameLayout extends FrameLayout {
    public final AuraActivity activity;

    public FocusAwareFrameLayout(AuraActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final View focusSearch(View v, int dir) {
        // a candidate outside this layout is rejected: up/down keep the focus where it is,
        // left goes to the tab of the current category
        final View suggested = super.focusSearch(v, dir);
        // Right and other directions pass the suggestion through unchanged, as do a null
        // suggestion and a suggestion equal to the current view.
        if ((dir == View.FOCUS_DOWN || dir == View.FOCUS_UP || dir == View.FOCUS_LEFT)
                && suggested != null && suggested != v) {
            View p = suggested;
            // Walks up the parents from the candidate. p ends as this layout when the candidate is
            // inside it, or as null when the chain ends without meeting it.
            while (p != null && p != this) {
                // explicit View cast: parent is a ViewParent
                p = p.getParent() instanceof View ? (View) p.getParent() : null;
            }
            if (p == null) {
                if (dir == View.FOCUS_DOWN || dir == View.FOCUS_UP) {
                    return v;
                }
                // The tab tag is "cat" followed by selectedSection, e.g. selectedSection 3 gives
                // "cat3". If no such tab exists, the outside candidate is returned after all.
                final View tab = activity.contentFrame.findViewWithTag("cat" + activity.selectedSection);
                if (tab != null) {
                    return tab;
                }
            }
        }
        return suggested;
    }
}
