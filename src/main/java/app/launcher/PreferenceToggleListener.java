/*
 * Flips one boolean preference when its settings item is clicked, then carries out the side
 * effects tied to that key. Switching on the root-recommendation or history key clears and reloads
 * the RootTvHelper channel data. The microphone key hands the system assistant and
 * voice-interaction settings either to the launcher's own voice service or back to a saved one.
 * Afterwards the app list may be reloaded, and either the row is rebuilt or the clicked item is
 * restyled in place.
 */
package app.launcher;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import aura.tv.launcher.AuraActivity;

public final class PreferenceToggleListener implements View.OnClickListener
{
    public final AuraActivity activity;
    public final String key;
    /**
     * defaultValue is used when the key is absent. reloadApps and rebuildRow choose the follow-up
     * after saving.
     */
    public final boolean defaultValue;
    public final boolean reloadApps;
    public final boolean rebuildRow;
    public final FrameLayout frame;
    public final View itemView;

    public PreferenceToggleListener(final AuraActivity activity, final String key, final boolean defaultValue, final boolean reloadApps, final boolean rebuildRow, final FrameLayout frame, final View itemView) {
        this.activity = activity;
        this.key = key;
        this.defaultValue = defaultValue;
        this.reloadApps = reloadApps;
        this.rebuildRow = rebuildRow;
        this.frame = frame;
        this.itemView = itemView;
    }

    @Override
    public final void onClick(final View view) {
        final AuraActivity x = this.activity;
        final SharedPreferences sharedPreferences = x.prefs;
        final boolean v = this.defaultValue;
        final String s = this.key;
        // A missing key counts as defaultValue. For example, an absent key with default true is
        // saved as false.
        final boolean enabled = !sharedPreferences.getBoolean(s, v);
        x.prefs.edit().putBoolean(s, enabled).apply();
        if (enabled && ("aura_root_recs".equals(s) || "aura_history_on".equals(s))) {
            RootTvHelper.clearCache();
            // Only switching on triggers the refresh. Switching off leaves the cached data as it
            // is.
            RootTvHelper.refreshRootTvChannels(x, new ResultRouter(x, 7), true);
        }
        if ("aura_take_mic".equals(s)) {
            String flattenToString = "";
            try {
                if (enabled) {
                    // rememberPreviousAssistant runs before either secure setting is overwritten.
                    x.rememberPreviousAssistant();
                    flattenToString = x.voiceServiceComponent().flattenToString();
                }
                else {
                    String previous = x.prefs.getString("aura_prev_assistant", "");
                    // With no saved assistant, a fixed fallback component is used, but only when
                    // its package is among the installed search apps.
                    if (previous.isEmpty() && x.listInstalledSearchApps(false).contains("com.google.android.katniss")) {
                        previous = "com.google.android.katniss/.search.serviceapi.KatnissVoiceInteractionService";
                    }
                    // если сохранённый ассистент — сервис самого лаунчера, настройка очищается
                    boolean isOwnService;
                    // A saved string that fails to parse, or throws while parsing, counts as not
                    // the launcher's own service and is written back as it is.
                    if (!previous.isEmpty()) {
                        try {
                            isOwnService = x.voiceServiceComponent().equals(ComponentName.unflattenFromString(previous));
                        }
                        catch (RuntimeException ex) {
                            isOwnService = false;
                        }
                    }
                    else {
                        isOwnService = false;
                    }
                    if (!isOwnService) {
                        flattenToString = previous;
                    }
                }
                // An empty value writes null to both secure settings. A RuntimeException here,
                // such as a missing secure-settings grant, skips the toast while the preference
                // stays flipped.
                Settings.Secure.putString(x.getContentResolver(), "assistant", flattenToString.isEmpty() ? null : flattenToString);
                Settings.Secure.putString(x.getContentResolver(), "voice_interaction_service", flattenToString.isEmpty() ? null : flattenToString);
                Toast.makeText(x, LauncherHelper.pickLocalized(enabled ? "Кнопка микрофона: AURA TV" : "Кнопка микрофона возвращена системе", enabled ? "Microphone button: AURA TV" : "Microphone button given back to the system"), Toast.LENGTH_SHORT).show();
            }
            catch (RuntimeException ex) {}
        }
        // These follow-ups run for every key, after any side effects above.
        if (this.reloadApps) {
            x.loadApps();
        }
        if (this.rebuildRow) {
            x.rebuildScreen("row:" + s);
        }
        else {
            // Without a row rebuild, only the clicked item's style is updated to show the new
            // value.
            x.applyFocusStyle(this.frame, this.itemView, enabled);
        }
    }
}
