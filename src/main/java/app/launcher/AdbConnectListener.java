/*
 * When the dialog button is clicked, onClick builds an ordered list of app-ops and package-manager
 * shell commands and hands it to a TaskRunner of kind 0 on a new thread named aura-adb. The runner
 * reports back through a GoogleSearchCallback. Which list is built depends only on enableMode,
 * fixed at construction. The clicked button index is ignored.
 */
package app.launcher;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;
import java.util.List;

// Builds the ADB shell commands that switch the Google Assistant search activity off (granting the
// launcher's own permissions along the way) or back on, then runs them on a background thread.
public final class AdbConnectListener implements DialogInterface.OnClickListener {
    public final AuraActivity activity;
    public final boolean enableMode;
    /**
     * A raw List that onClick reads as strings. It is used only when enableMode is false: each
     * entry becomes a pm enable command, and these run before the trampoline is re-enabled.
     */
    public final List componentsToEnable;

    public AdbConnectListener(AuraActivity activity, boolean enableMode, ArrayList<String> componentsToEnable) {
        this.activity = activity;
        this.enableMode = enableMode;
        this.componentsToEnable = componentsToEnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AuraActivity activity = this.activity;
        ArrayList<String> commands = new ArrayList<>();
        boolean enableMode = this.enableMode;
        String pkg = activity.getPackageName();

        String assistantTrampoline = "com.google.android.katniss/com.google.android.apps.tvsearch.app.launch.trampoline.SearchActivityTrampoline";
        if (enableMode) {
            // TaskRunner runs commands in list order and stops at the first one that throws, so
            // the app-ops change and the grant come before the disable.
            commands.add("cmd appops set " + pkg + " APP_AUTO_START allow");
            commands.add("pm grant " + pkg + " android.permission.WRITE_SECURE_SETTINGS");
            commands.add("pm disable " + assistantTrampoline);
        } else {
            for (String c : (List<String>) this.componentsToEnable) {
                commands.add("pm enable " + c);
            }
            commands.add("pm enable " + assistantTrampoline);
        }

        Toast.makeText(activity,
                LauncherHelper.pickLocalized(
                        "Подключаюсь к ADB телевизора… Если ТВ спросит, разрешите «Всегда»",
                        "Connecting to the TV's ADB... if it asks, allow \"Always\""),
                Toast.LENGTH_LONG).show();

        GoogleSearchCallback callback = new GoogleSearchCallback(activity, enableMode);
        // This context is the second constructor argument, which TaskRunner stores as thirdArg,
        // while the callback, passed third, becomes secondArg; that matches the casts in case 0.
        Context appContext = activity.getApplicationContext();
        // Run the commands off the UI thread.
        new Thread(new TaskRunner(commands, appContext, callback, 0), "aura-adb").start();
    }
}
