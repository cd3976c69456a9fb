/*
 * Holds one search result: its title, subtitle and the intent that opens it, fixed at
 * construction, while the icon and picture URL are filled in later.
 */
package app.launcher;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public final class AppEntry {
    public final String title, subtitle;
    public final Intent intent;
    public Drawable icon;
    public String imageUrl;

    public AppEntry(String title, String subtitle, Intent intent) {
        this.title = title;
        this.subtitle = subtitle;
        this.intent = intent;
    }
}
