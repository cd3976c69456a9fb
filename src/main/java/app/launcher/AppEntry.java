/*
 * Holds a launchable component and its intent. The identity fields are fixed at construction,
 * while the icon and label are filled in later.
 */
package app.launcher;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public final class AppEntry {
    public final String packageName, className;
    public final Intent intent;
    public Drawable icon;
    public String label;

    public AppEntry(String pkg, String cls, Intent intent) {
        this.packageName = pkg;
        this.className = cls;
        this.intent = intent;
    }
}
