/*
 * Notification helpers built around the single channel id "updates": createChannel defines it and
 * createBuilder targets it. The channel therefore has to be registered with the notification
 * manager before notifications built here can appear. Both receiver helpers register the given
 * ScreenStateReceiver on the HomeKeyService with flag value 2.
 */
package app.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;

import aura.tv.launcher.HomeKeyService;

public abstract class NotificationHelper {
    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, "updates");
    }

    public static void registerHomeReceiverLegacy(HomeKeyService homeKeyService, ScreenStateReceiver screenStateReceiver, IntentFilter intentFilter) {
        homeKeyService.registerReceiver(screenStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static void registerHomeReceiver(HomeKeyService homeKeyService, ScreenStateReceiver screenStateReceiver, IntentFilter intentFilter) {
        homeKeyService.registerReceiver(screenStateReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel("updates", "Обновления", NotificationManager.IMPORTANCE_HIGH);
    }

    // Intentionally empty.
    public static void init() {
    }
}
