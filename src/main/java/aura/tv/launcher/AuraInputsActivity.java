/*
 * Lists the TV's inputs (HDMI ports, tuners) and opens the chosen one.
 * SKELETON: only the members its callers use, so the build compiles; the TV inputs issue fills it
 * in.
 */
package aura.tv.launcher;

import app.launcher.LauncherConfig;

import android.app.Activity;
import android.content.Intent;

public class AuraInputsActivity extends Activity {
    public static final int NONE = 0;
    public LauncherConfig inputRegistry;

    public void launchIntent(Intent intent) {
    }

    public Intent buildInputIntent() {
        return null;
    }
}
