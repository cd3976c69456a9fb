/*
 * Holds the receiver of the package installer's answer for a launcher update (TaskRunner kind 8).
 */
package aura.tv.launcher;

import app.launcher.LauncherHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

public final class Updater {

    /**
     * The commit callback of the install session: it starts the installer's confirm screen when
     * the user has to approve, and reports success or the installer's failure message.
     */
    public static class Result extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            String text = status == PackageInstaller.STATUS_SUCCESS
                    ? LauncherHelper.pickLocalized("Обновление установлено", "The update is installed")
                    : LauncherHelper.pickLocalized("Обновление не установлено: ", "The update was not installed: ")
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }
}
