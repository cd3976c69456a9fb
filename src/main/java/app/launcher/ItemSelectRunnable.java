/*
 * Runs launchApp on the stored item. The mode is kept, but both branches launch the item the same
 * way.
 */
package app.launcher;

import aura.tv.launcher.AuraActivity;

public final class ItemSelectRunnable implements Runnable {
    public final InstalledApp item;
    public final int mode;
    public final AuraActivity activity;

    public ItemSelectRunnable(AuraActivity activity, InstalledApp item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String[] sectionNamesRu = AuraActivity.sectionNamesRu;
                this.activity.launchApp(this.item);
                return; }
            default: {
                String[] sectionNamesRu = AuraActivity.sectionNamesRu;
                this.activity.launchApp(this.item);
                return; }
        }
    }
}
