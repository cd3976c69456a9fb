/*
 * Names a component by package and class. The label is volatile and starts empty, so a value
 * written on one thread is seen by readers on other threads.
 */
package app.launcher;

import android.content.ComponentName;

public final class ComponentEntry {
    public final String packageName, className;
    public volatile String label = "";
    public final ComponentName component;

    public ComponentEntry(String pkg, String cls, ComponentName component) {
        this.packageName = pkg;
        this.className = cls;
        this.component = component;
    }
}
