/*
 * The pick in the "What does this button do?" dialogs: mode 0 takes one of the action words
 * (home, voice, back, none), mode 1 an app from the sorted app list, and both save it as the
 * mapping of the taught key.
 */
package app.launcher;

import android.content.DialogInterface;

import aura.tv.launcher.AuraActivity;

import java.util.List;

public final class ButtonMappingChoiceListener implements DialogInterface.OnClickListener {
    public final AuraActivity activity;
    public final int keyCode;
    public final int scanCode;
    /** String[] of action words in mode 0, the List of InstalledApp shown in mode 1. */
    public final Object items;
    public final int mode;

    public ButtonMappingChoiceListener(AuraActivity activity, int keyCode, int scanCode, Object items, int mode) {
        this.activity = activity;
        this.keyCode = keyCode;
        this.scanCode = scanCode;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String action = mode == 0
                ? ((String[]) items)[which]
                : "app:" + ((InstalledApp) ((List) items).get(which)).packageName;
        activity.saveButtonMapping(keyCode, scanCode, action);
    }
}
