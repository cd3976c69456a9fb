package app.launcher;

import android.content.DialogInterface;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the choices from a multi-choice dialog: items and checked are parallel, so checked needs
 * at least items.size() entries. The clicked index is ignored. Mode 0 saves the unchecked app
 * names as "aura_history_off", clears the RootTvHelper cache and rebuilds the history row. Other
 * modes join the keys of the checked RowConfig entries into "aura_root_channels" and rebuild the
 * channel row.
 */
public final class ChannelDialogListener implements DialogInterface.OnClickListener {
    private final boolean[] checked;
    private final AuraActivity activity;
    private final List items;
    private final int mode;

    public ChannelDialogListener(AuraActivity activity, ArrayList items, boolean[] checks, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
        this.checked = checks;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        ArrayList hidden;
        switch (this.mode) {
            case 0:
                // unchecked apps are stored as hidden from the history row
                hidden = new ArrayList();
                for (int i = 0; i < items.size(); i++) {
                    if (!checked[i]) {
                        hidden.add((String) items.get(i));
                    }
                }
                activity.saveStringList("aura_history_off", hidden);
                RootTvHelper.clearCache();
                activity.rebuildScreen("row:histapps");
                return;
            default:
                StringBuilder sb = new StringBuilder();
                for (int i2 = 0; i2 < items.size(); i2++) {
                    if (checked[i2]) {
                        if (sb.length() > 0) {
                            sb.append((char) 1);
                        }
                        sb.append(((RowConfig) items.get(i2)).key);
                    }
                }
                activity.prefs.edit().putString("aura_root_channels", sb.toString()).apply();
                activity.rebuildScreen("row:rootchan");
                return;
        }
    }
}
