package aura.tv.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;

/** The TV around the launcher in tests: its installed apps, and what the screen shows. */
public final class Tv {

    /** Installs a TV app with a leanback launcher activity. */
    public static ComponentName addApp(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(c, f);
        pm.getInternalMutablePackageInfo(pkg).applicationInfo.nonLocalizedLabel = label;
        return c;
    }

    /** Starts the launcher as the TV's launcher row does: MainActivity, then what it hands on to. */
    public static AuraActivity startHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AuraActivity.class, next).setup().get();
    }

    /** The texts of every TextView under v, in screen order. */
    public static ArrayList<String> texts(View v) {
        ArrayList<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, ArrayList<String> out) {
        if (v instanceof TextView) out.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Waits for the licence, update and weather threads and runs the UI work they post, until neither is left. */
    public static void settle() throws InterruptedException {
        while (true) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().matches("aura-(license|update|weather.*)")) t.join();
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The launcher as the TV has just installed it: its install time is now, so its week's trial runs. */
    public static void freshInstall() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).firstInstallTime = System.currentTimeMillis();
    }

    /** Types text into the field of the dialog on screen and presses its OK button. */
    public static void answer(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
