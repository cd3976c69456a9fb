/*
 * Returns a new ImageView showing the entry's drawable for each request; the position argument
 * does not affect the result.
 */
package app.launcher;

import android.widget.ImageView;

import aura.tv.launcher.AuraActivity;

import java.util.function.IntFunction;

public final class IconViewFactory implements IntFunction {
    public final InstalledApp icon;
    public final AuraActivity activity;

    public IconViewFactory(AuraActivity activity, InstalledApp icon) {
        this.activity = activity;
        this.icon = icon;
    }

    @Override
    public Object apply(int p) {
        String[] sectionNamesRu = AuraActivity.sectionNamesRu;
        ImageView img = new ImageView(activity);
        img.setImageDrawable(icon.icon);
        return img;
    }
}
