/*
 * Focus callback for the rows of AuraSearchActivity: it redraws the themed focus background and,
 * when focus is gained, posts TaskRunnable kind 5, which scrolls the row into sight.
 */
package app.launcher;

import android.view.View;

import aura.tv.launcher.AuraSearchActivity;

public final class SearchRowFocusListener implements View.OnFocusChangeListener {
    public final AuraSearchActivity activity;
    public final int mode;

    public SearchRowFocusListener(AuraSearchActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        view.setBackground(LauncherHelper.createFocusDrawable(activity.theme, activity.dp(12), focused));
        if (focused) {
            activity.uiHandler.post(new TaskRunnable(activity, view, 5));
        }
    }
}
