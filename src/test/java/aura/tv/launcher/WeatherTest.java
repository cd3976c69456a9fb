/*
 * Checks the weather line in the home header against the web server's city lookups and forecasts,
 * through the launcher prefs that hold the chosen city and the last forecast. One test picks
 * cities through the prompt and checks toasts, prefs and header text. One moves aura_weather_at
 * around the half-hour mark and restarts the activity to skip or trigger a fetch. One runs the
 * appearance reset and checks the stored weather is gone.
 */
package aura.tv.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.launcher.ActivityActionTask;
import app.launcher.DelayedHomeTask;
import app.launcher.LauncherHelper;
import aura.stubs.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The weather line in the home header: the city dialog, the forecast refresh and the appearance reset. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Test
    public void cityDialogFindsThePlaceAndTheHeaderShowsItsForecast() throws Exception {
        // The web server answers the lookups and forecasts; finally stops it even when an
        // assertion fails.
        WebStandIn web = WebStandIn.start();
        try {
            AuraActivity home = Tv.startHome();
            SharedPreferences prefs = LauncherHelper.getLauncherPrefs(home);
            // Runs the action that opens the city prompt; Tv.answer fills it and Tv.settle lets
            // the lookup finish.
            new ActivityActionTask(home, 4).run();
            Tv.answer("Vilnius");
            Tv.settle();
            // The toast and the header use the name the lookup returned, not the typed one; the
            // header reads symbol, signed rounded temperature, two spaces, name.
            assertEquals("City: Вильнюс", ShadowToast.getTextOfLatestToast());
            assertEquals("54.6872", prefs.getString("aura_weather_lat", ""));
            assertTrue(Tv.texts(home.headerLayout).contains("☁ -2°  Вильнюс"));

            new ActivityActionTask(home, 4).run();
            Tv.answer("Riga");
            Tv.settle();
            assertEquals("24.1052", prefs.getString("aura_weather_lon", ""));
            assertTrue(Tv.texts(home.headerLayout).contains("🌧 +1°  Рига"));

            // An unknown city keeps the old one; an empty field does nothing at all.
            new ActivityActionTask(home, 4).run();
            Tv.answer("Atlantis");
            Tv.settle();
            assertEquals("City not found", ShadowToast.getTextOfLatestToast());
            // Counts toasts so the blank answer can be shown to add none.
            int toasts = ShadowToast.shownToastCount();
            new ActivityActionTask(home, 4).run();
            Tv.answer("  ");
            Tv.settle();
            assertEquals(toasts, ShadowToast.shownToastCount());
            // Neither the unknown nor the blank city replaced Рига.
            assertEquals("Рига", prefs.getString("aura_weather_name", ""));
            assertTrue(Tv.texts(home.headerLayout).contains("🌧 +1°  Рига"));
        } finally {
            web.stop();
        }
    }

    @Test
    public void forecastIsFetchedAtMostEveryHalfHourAndKeptWithoutNetwork() throws Exception {
        SharedPreferences prefs = LauncherHelper.getLauncherPrefs(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // A fog forecast for Lisbon saved 29 minutes ago, just inside the half hour, so the first
        // start shows it with no fetch.
        prefs.edit().putString("aura_weather_lat", "38.7223").putString("aura_weather_lon", "-9.1393")
                .putString("aura_weather_name", "Lisbon").putFloat("aura_weather_temp", 5f)
                .putString("aura_weather_symbol", "fog").putLong("aura_weather_at", now - 29 * 60000L).commit();
        WebStandIn web = WebStandIn.start();
        try {
            ActivityController<AuraActivity> c = Robolectric.buildActivity(AuraActivity.class).setup();
            Tv.settle();
            assertTrue(Tv.texts(c.get().headerLayout).contains("🌫 +5°  Lisbon"));
            // At 31 minutes old, the restart fetches and the header shows the new forecast.
            prefs.edit().putLong("aura_weather_at", now - 31 * 60000L).commit();
            c.pause().stop().restart().start().resume();
            Tv.settle();
            assertTrue(Tv.texts(c.get().headerLayout).contains("⛅ +15°  Lisbon"));
            web.stop();
            // The successful fetch renewed aura_weather_at, so it is aged again; with the server
            // down, the failed fetch leaves the header as it was.
            prefs.edit().putLong("aura_weather_at", now - 31 * 60000L).commit();
            c.pause().stop().restart().start().resume();
            Tv.settle();
            assertTrue(Tv.texts(c.get().headerLayout).contains("⛅ +15°  Lisbon"));
        } finally {
            web.stop();
        }
    }

    @Test
    public void appearanceResetClearsTheStoredWeather() throws Exception {
        SharedPreferences prefs = LauncherHelper.getLauncherPrefs(RuntimeEnvironment.getApplication());
        prefs.edit().putString("aura_weather_lat", "56.9496").putString("aura_weather_lon", "24.1052")
                .putString("aura_weather_name", "Рига").putFloat("aura_weather_temp", 1.3f)
                .putString("aura_weather_symbol", "rain").putLong("aura_weather_at", System.currentTimeMillis()).commit();
        // The stored 1.3 shows rounded as +1°.
        AuraActivity home = Tv.startHome();
        assertTrue(Tv.texts(home.headerLayout).contains("🌧 +1°  Рига"));
        // Runs the action that asks to reset the appearance; the positive button confirms it.
        new DelayedHomeTask(home, 17).run();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tv.settle();
        // Every aura_weather_ key except aura_weather_on must be gone.
        for (String key : prefs.getAll().keySet()) assertFalse(key, key.startsWith("aura_weather_") && !key.equals("aura_weather_on"));
        assertFalse(Tv.texts(home.headerLayout).contains("🌧 +1°  Рига"));
    }
}
