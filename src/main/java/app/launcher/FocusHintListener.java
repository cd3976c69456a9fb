/*
 * Restyles a view's container on focus changes, with three variants chosen by `kind`. Kinds 0 and
 * 1 redraw a search box background with a thicker focus-coloured border, swap the hint between a
 * typing prompt and a placeholder, and hide the soft keyboard when focus leaves. Other kinds only
 * give a FrameLayout a focus border over a surface fill. The activity and container fields are
 * cast according to kind on every callback, so mismatched constructor arguments fail with
 * ClassCastException at the first focus change.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;

public final class FocusHintListener implements View.OnFocusChangeListener {

    /**
     * Also decides which activity class theme and searchBox are read from: AuraActivity for 0,
     * AuraSearchActivity for every other value.
     */
    public final int kind;

    // kind 0: AuraActivity, иначе AuraSearchActivity
    public final Activity activity;

    // kinds 0 / 1: LinearLayout search-бокса; иначе FrameLayout
    public final ViewGroup container;

    public FocusHintListener(Activity activity, ViewGroup container, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        // Border width is 3 when focused and 1 when idle, in idleColor. The radius is 12 dp
        // converted through dpToPx. The fill is the theme background passed through withAlpha.
        if (kind == 0) {
            AuraActivity a = (AuraActivity) activity;
            LinearLayout container = (LinearLayout) this.container;
            // Визуальный фокус поиска: граница focusColor, толще при фокусе.
            GradientDrawable bg = LauncherHelper.createRoundedDrawable(
                    LauncherHelper.withAlpha(a.theme.backgroundColor, 0xE6),
                    hasFocus ? a.theme.focusColor : a.theme.idleColor,
                    a.dpToPx(12.0f),
                    hasFocus ? 3 : 1);
            // A new drawable is built on every focus change rather than mutating the old one.
            container.setBackground(bg);
            a.searchBox.setHint(hasFocus
                    ? LauncherHelper.pickLocalized("OK: набрать текст с клавиатуры", "OK: type with the keyboard")
                    : LauncherHelper.pickLocalized("Поиск приложений и команд", "Search apps and commands"));
            // Скрываем IME при уходе фокуса с поиска.
            // setRawInputType(TYPE_NULL) + restartInput сообщают IMM,
            // что input type изменился.
            if (!hasFocus) {
                // This is the only input-type change in the listener, and gaining focus alters
                // nothing but the border and hint.
                a.searchBox.setRawInputType(
                        android.text.InputType.TYPE_NULL);
                InputMethodManager imm = (InputMethodManager)
                        a.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService may return null. In that case only the TYPE_NULL change applies
                // and the keyboard is left as it is.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    imm.restartInput(view);
                }
            }
            return;
        }

        if (kind == 1) {
            AuraSearchActivity a = (AuraSearchActivity) activity;
            LinearLayout container = (LinearLayout) this.container;
            // Same flow as kind 0, but the idle border uses surfaceColor, the radius is dp(14) and
            // the placeholder hint is different.
            GradientDrawable bg = LauncherHelper.createRoundedDrawable(
                    LauncherHelper.withAlpha(a.theme.backgroundColor, 0xE6),
                    hasFocus ? a.theme.focusColor : a.theme.surfaceColor,
                    a.dp(14),
                    hasFocus ? 3 : 1);
            container.setBackground(bg);
            a.searchBox.setHint(hasFocus
                    ? LauncherHelper.pickLocalized("OK: набрать текст с клавиатуры", "OK: type with the keyboard")
                    : LauncherHelper.pickLocalized("Что найти? Приложение, фильм, видео…", "What to find? An app, a film, a video…"));
            if (!hasFocus) {
                a.searchBox.setRawInputType(
                        android.text.InputType.TYPE_NULL);
                InputMethodManager imm = (InputMethodManager)
                        a.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    imm.restartInput(view);
                }
            }
            return;
        }

        // Остальные kinds: FrameLayout — focusColor бордер + surface фон
        AuraSearchActivity a = (AuraSearchActivity) activity;
        FrameLayout container = (FrameLayout) this.container;
        // When unfocused, the border is transparent with width 0, so only the surfaceColor fill
        // with radius dp(22) shows. Focus adds a 3-wide focusColor border. This variant has no
        // hint or keyboard handling.
        GradientDrawable pbg = LauncherHelper.createRoundedDrawable(
                a.theme.surfaceColor,
                hasFocus ? a.theme.focusColor : android.graphics.Color.TRANSPARENT,
                a.dp(22),
                hasFocus ? 3 : 0);
        container.setBackground(pbg);
    }
}
