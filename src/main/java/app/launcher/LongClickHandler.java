/*
 * Shows a dialog menu when a card is long-pressed, and `kind` decides which menu. Kind 0 builds
 * the full app menu, and its last entry depends on whether the package is a system app. Kind 1
 * builds a shorter app menu whose second entry toggles between adding to and removing from the
 * home screen. Any other kind offers only hiding an ItemInfo card. The choice is handed to
 * ChoiceClickListener, AppMenuListener or DialogClickHandler with the activity and target. Every
 * branch returns true, so the long press is always consumed.
 */
package app.launcher;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;

import aura.tv.launcher.AuraActivity;

import java.util.ArrayList;

// Long click по карточкам: kind 0 — приложение (меню с «Передвинуть» и «Удалить»),
// kind 1 — приложение с «Добавить/Убрать с главного экрана», иначе — карточка ItemInfo.
public final class LongClickHandler implements View.OnLongClickListener {

    /**
     * Selects the branch in onLongClick and must agree with the runtime type of target, because
     * each branch casts target without checking and a mismatch throws ClassCastException on the
     * first long press.
     */
    public final int kind;

    public final AuraActivity activity;

    // InstalledApp для kinds 0 / 1, ItemInfo для остальных
    public final Object target;

    public LongClickHandler(AuraActivity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final boolean onLongClick(View v) {

        if (kind == 0) {
            final InstalledApp app = (InstalledApp) target;
            // system-детект нужен, чтобы системные приложения не давали
            // удаления (flag FLAG_SYSTEM).
            boolean isSystem = false;
            // The lookup uses flags 0, and only the FLAG_SYSTEM bit is read. If the package is
            // missing or the call throws a RuntimeException, isSystem stays false and the
            // Uninstall entry is shown.
            try {
                ApplicationInfo ai =
                        activity.getPackageManager().getApplicationInfo(app.packageName, 0);
                isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            } catch (PackageManager.NameNotFoundException ignored) {
                // app уже удалён извне — отдаём как user
            } catch (RuntimeException ignored) {
            }
            final boolean sys = isSystem;

            // The two lists are filled in lockstep, so dialog row i and ids.get(i) always name the
            // same action. For example, row 3 carries id 3 (hide from list).
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<Integer> ids = new ArrayList<Integer>();
            items.add(LauncherHelper.pickLocalized("Открыть", "Open")); ids.add(0);
            items.add(LauncherHelper.pickLocalized("Передвинуть", "Move")); ids.add(1);
            items.add(LauncherHelper.pickLocalized("Убрать с главного экрана",
                    "Remove from Home")); ids.add(2);
            items.add(LauncherHelper.pickLocalized("Скрыть из списка", "Hide from list")); ids.add(3);
            items.add(LauncherHelper.pickLocalized("О приложении", "App info")); ids.add(4);
            // For system packages the menu stops after five rows and id 5 never appears, so later
            // rows keep their ids unchanged.
            if (!sys) { items.add(LauncherHelper.pickLocalized("Удалить", "Uninstall")); ids.add(5); }
            String[] arr = items.toArray(new String[0]);
            new ThemedDialogBuilder(activity)
                    .setTitle(app.label)
                    .setItems(arr, new ChoiceClickListener(activity, ids, app))
                    .show();
            return true;
        }

        if (kind == 1) {
            final AuraActivity activity = this.activity;
            final InstalledApp app = (InstalledApp) target;
            // fav is only passed on to AppMenuListener. Whether the app counts as being on the
            // home screen is decided from the visible list instead.
            ArrayList<String> fav = activity.getFavorites();
            ArrayList<InstalledApp> visible = activity.getVisibleApps();
            // contains uses InstalledApp.equals, so the add/remove label depends on how that class
            // defines equality.
            boolean inFav = visible.contains(app);
            String[] options = new String[]{
                    LauncherHelper.pickLocalized("Открыть", "Open"),
                    inFav
                            ? LauncherHelper.pickLocalized("Убрать с главного экрана", "Remove from Home")
                            : LauncherHelper.pickLocalized("Добавить на главный экран", "Add to Home"),
                    LauncherHelper.pickLocalized("Скрыть из списка", "Hide from list"),
                    LauncherHelper.pickLocalized("О приложении", "App info")
            };
            new ThemedDialogBuilder(activity)
                    .setTitle(app.label)
                    .setItems(options, new AppMenuListener(activity, app, fav, inFav))
                    .show();
            return true;
        }

        // Остальные kinds: меню карточки ItemInfo
        final AuraActivity activity = this.activity;
        // Every kind other than 0 and 1 ends up here, so target must be an ItemInfo. The single
        // row goes to DialogClickHandler together with the fixed code 2.
        final ItemInfo item = (ItemInfo) target;
        new ThemedDialogBuilder(activity)
                .setTitle(item.label)
                .setItems(new String[]{
                                LauncherHelper.pickLocalized("Скрыть эту карточку", "Hide this card")},
                        new DialogClickHandler(activity, item, 2))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }
}
