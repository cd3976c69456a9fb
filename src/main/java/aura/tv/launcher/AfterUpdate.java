/*
 * Receives MY_PACKAGE_REPLACED: after the launcher was updated, the system may leave its button
 * helper unbound, so AccessibilityRebindTask takes HomeKeyService out of the enabled services and
 * puts it back (mode 0, then mode 1 1.2 s later).
 */
package aura.tv.launcher;

import app.launcher.AccessibilityRebindTask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AfterUpdate extends BroadcastReceiver {
    public static final int NONE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        new AccessibilityRebindTask(context.getApplicationContext(), goAsync(),
                context.getPackageName() + "/" + context.getPackageName() + ".HomeKeyService").run();
    }
}
