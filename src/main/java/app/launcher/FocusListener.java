/*
 * Reacts to focus moves in the launcher UI. On the wallpaper tab (tab 2), focusing a "wall:N"
 * thumbnail previews that wallpaper at half the screen width and stores N in focusIndex. Moving
 * focus elsewhere resets focusIndex to -1 and reloads the wallpaper saved in "aura_own_wall" at
 * full width. On other tabs, app tiles, "pop" entries and "more" are scrolled into view with
 * padding. On tab 2, focusing a category or one of the first three focusable views posts two home
 * tasks.
 */
package app.launcher;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import aura.tv.launcher.AuraActivity;

import java.io.File;
import java.util.ArrayList;

public final class FocusListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    private final AuraActivity activity;

    public FocusListener(AuraActivity activity) {
        this.activity = activity;
    }

    /**
     * view2 is the newly focused view and may be null.
     */
    @Override
    public final void onGlobalFocusChanged(View view, View view2) {
        // on the wallpaper tab a focused thumbnail is previewed, leaving them (also by leaving the
        // tab) restores the own wallpaper
        wallpaper:
        if (this.activity.wallpaperView != null) {
            Object tag = view2 != null ? view2.getTag() : null;
            if ((tag instanceof String) && ((String) tag).startsWith("wall:")) {
                int index;
                try {
                    // The number after "wall:" becomes the focus index; a malformed number leaves
                    // the labelled block without changing the preview.
                    index = this.activity.focusIndex = Integer.parseInt(((String) tag).substring(5));
                } catch (NumberFormatException e) {
                    break wallpaper;
                }
                File wallpaperFile = this.activity.getWallpaperFile(index);
                this.activity.wallpaperView.setImageBitmap(wallpaperFile != null ? this.activity.loadWallpaper(wallpaperFile, this.activity.getResources().getDisplayMetrics().widthPixels / 2) : null);
            } else if (this.activity.focusIndex != -1) {
                this.activity.focusIndex = -1;
                File wallpaperFile2 = this.activity.getWallpaperFile(this.activity.prefs.getInt("aura_own_wall", 0));
                this.activity.wallpaperView.setImageBitmap(wallpaperFile2 != null ? this.activity.loadWallpaper(wallpaperFile2, this.activity.getResources().getDisplayMetrics().widthPixels) : null);
            }
        }
        if (this.activity.currentTab != 2) {
            Object focusTag = view2 != null ? view2.getTag() : null;
            if ((focusTag instanceof String) && (((String) focusTag).startsWith("app:") || ((String) focusTag).startsWith("pop") || focusTag.equals("more"))) {
                // Asks for a rectangle 10 dp larger on the left, top and right and 16 dp larger
                // below, so the tile's surroundings stay visible.
                view2.requestRectangleOnScreen(new Rect(-this.activity.dpToPx(10.0f), -this.activity.dpToPx(10.0f), view2.getWidth() + this.activity.dpToPx(10.0f), view2.getHeight() + this.activity.dpToPx(16.0f)), false);
                return;
            }
            return;
        }
        // From here on the code only runs on the wallpaper tab.
        if (this.activity.scrollView == null || view2 == null) {
            return;
        }
        Object rowTag = view2.getTag();
        boolean isCategory = (rowTag instanceof String) && ((String) rowTag).startsWith("cat");
        boolean nearTop = false;
        if (this.activity.sectionPane != null && this.activity.sectionPane.getChildCount() > 0 && (this.activity.sectionPane.getChildAt(0) instanceof ViewGroup)) {
            ArrayList focusables = new ArrayList();
            AuraActivity.collectFocusable((ViewGroup) this.activity.sectionPane.getChildAt(0), focusables);
            int position = focusables.indexOf(view2);
            // Only the first three focusable views inside the sectionPane's first child count as near
            // the top.
            nearTop = position >= 0 && position < 3;
        }
        if (isCategory || nearTop) {
            // Posts kind 22 right away and kind 23 after 120 ms.
            this.activity.scrollView.post(new DelayedHomeTask(this.activity, 22));
            this.activity.scrollView.postDelayed(new DelayedHomeTask(this.activity, 23), 120L);
        }
    }
}
