/*
 * Lists the TV's inputs (HDMI ports, tuners) that TvInputManager reports, hidden ones left out,
 * HDMI first and then by name (LabelComparator 2). Choosing one opens it through
 * ActionClickListener kind 3, which reads the live TV app, input action, URI scheme and input
 * sources of config.json from inputRegistry, and closes the screen.
 */
package aura.tv.launcher;

import app.launcher.ActionClickListener;
import app.launcher.AuraUtil;
import app.launcher.LabelComparator;
import app.launcher.LauncherConfig;
import app.launcher.LauncherHelper;
import app.launcher.ThemeColors;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

public class AuraInputsActivity extends Activity {
    public static final int NONE = 0;
    /** config.json as read when the screen opened. */
    public LauncherConfig inputRegistry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputRegistry = LauncherConfig.load(this);
        ThemeColors colors = LauncherHelper.buildTheme(LauncherHelper.getLauncherPrefs(this));
        float density = getResources().getDisplayMetrics().density;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding((int) (48 * density), (int) (32 * density), (int) (48 * density), (int) (32 * density));
        TextView title = new TextView(this);
        title.setText(LauncherHelper.pickLocalized("Входы", "Inputs"));
        title.setTextSize(26);
        title.setTextColor(colors.text);
        list.addView(title);
        ArrayList<TvInputInfo> inputs = new ArrayList<>();
        TvInputManager manager = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
        if (manager != null) {
            for (TvInputInfo info : manager.getTvInputList()) {
                if (!info.isHidden(this)) inputs.add(info);
            }
        }
        Collections.sort(inputs, new LabelComparator(this, 2));
        for (TvInputInfo info : inputs) {
            TextView row = new TextView(this);
            row.setText(info.loadLabel(this));
            row.setTextSize(18);
            row.setTextColor(colors.text);
            row.setPadding((int) (20 * density), (int) (14 * density), (int) (20 * density), (int) (14 * density));
            row.setFocusable(true);
            row.setBackground(LauncherHelper.createFocusDrawable(colors, 12 * density, false));
            row.setOnClickListener(new ActionClickListener(this, info, 3));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (10 * density);
            list.addView(row, lp);
        }
        if (inputs.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(LauncherHelper.pickLocalized("Входы не найдены", "No inputs found"));
            empty.setTextColor(colors.textMuted);
            list.addView(empty);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(colors.background);
        scroll.addView(list);
        setContentView(scroll);
    }

    /** Starts the intent in a new task; a failure reaches the caller, which tries the next way. */
    public void launchIntent(Intent intent) {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A new intent for the configured input action: "package/class" names a component, else an action. */
    public Intent buildInputIntent() {
        String action = inputRegistry.inputAction;
        if (AuraUtil.hasSingleSlash(action)) return new Intent().setComponent(ComponentName.unflattenFromString(action));
        return new Intent(action);
    }
}
