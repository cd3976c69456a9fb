/*
 * An AlertDialog.Builder that themes its dialogs from the launcher preferences. The constructor
 * captures the theme colors and the display density. show() creates and shows the dialog. It then
 * swaps the window background for a rounded panel, recolors the whole decor view tree through
 * styleView, and restyles the standard buttons. A global-layout listener reapplies styleView so
 * views that appear later are themed too.
 */
package app.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

public final class ThemedDialogBuilder extends AlertDialog.Builder {
  public final ThemeColors theme;
  public final float density;

  public ThemedDialogBuilder(Context context) {
    super(context, android.R.style.Theme_Material_Dialog_Alert);
    this.theme = LauncherHelper.buildTheme(LauncherHelper.getLauncherPrefs(context));
    this.density = context.getResources().getDisplayMetrics().density;
  }

  /**
   * Converts dp to pixels, rounding to the nearest one. At density 1.5, dp(12) = 18 and dp(10) =
   * 15.
   */
  public int dp(float value) {
    return Math.round(value * density);
  }

  /**
   * Recursive themer. A ListView gets 1-px border-colored dividers and a tinted rounded selector.
   * CheckedTextView and Button come before the general TextView branch because both are TextView
   * subclasses, and only the CheckedTextView also gets its check mark tinted with the accent
   * color.
   */
  public void styleView(View v) {
    // Setting a divider lays the list out again, so a list that has its themed divider already is
    // left as it is; otherwise each layout pass of DialogLayoutListener would start the next one.
    if (v instanceof ListView && !(((ListView) v).getDivider() instanceof ColorDrawable
        && ((ColorDrawable) ((ListView) v).getDivider()).getColor() == theme.borderColor)) {
      ListView lv = (ListView) v;
      lv.setDivider(new ColorDrawable(theme.borderColor));
      lv.setDividerHeight(1);
      StateListDrawable sel = new StateListDrawable();
      sel.addState(
          new int[] {android.R.attr.state_focused},
          LauncherHelper.createRoundedDrawable(
              LauncherHelper.blendColors(theme.surfaceColor, theme.accentColor, 0.22f), 0, dp(10), 0));
      sel.addState(
          new int[] {android.R.attr.state_pressed},
          LauncherHelper.createRoundedDrawable(
              LauncherHelper.blendColors(theme.surfaceColor, theme.accentColor, 0.22f), 0, dp(10), 0));
      // The empty state set matches any state. StateListDrawable takes the first match, so this
      // entry must come after focused and pressed.
      sel.addState(new int[] {}, new ColorDrawable(android.graphics.Color.TRANSPARENT));
      lv.setSelector(sel);
    }
    if (v instanceof CheckedTextView) {
      CheckedTextView ctv = (CheckedTextView) v;
      ctv.setTextColor(theme.textColor);
      ctv.setCheckMarkTintList(ColorStateList.valueOf(theme.accentColor));
    } else if (v instanceof Button) {
      Button b = (Button) v;
      b.setTextColor(theme.textColor);
    } else if (v instanceof TextView) {
      TextView tv = (TextView) v;
      tv.setTextColor(theme.textColor);
    }
    // ListView is also a ViewGroup, so its current rows are styled as well.
    if (v instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) v;
      for (int i = 0; i < vg.getChildCount(); i++) {
        styleView(vg.getChildAt(i));
      }
    }
  }

  @Override
  public AlertDialog show() {
    AlertDialog dialog = create();
    dialog.setOnKeyListener(new KeyDismissListener(dialog, 2));
    dialog.show();
    if (dialog.getWindow() != null) {
      // The blend factor for text color into the background is 0.03 on light themes and 0.07 on
      // dark ones. The panel color is derived from these.
      float alphaStart = theme.light ? 0.03f : 0.07f;
      int panel = LauncherHelper.blendColors(theme.backgroundColor, theme.textColor, alphaStart);
      dialog.getWindow().setBackgroundDrawable(
          LauncherHelper.createRoundedDrawable(panel, theme.borderColor, dp(20), 1));
      View decor = dialog.getWindow().getDecorView();
      decor.setPadding(0, 0, 0, 0);
      styleView(decor);
      // The listener is never removed. It restyles the whole tree on every layout pass for as long
      // as the dialog lives, which catches rows created or recycled after show.
      decor
          .getViewTreeObserver()
          .addOnGlobalLayoutListener(new DialogLayoutListener(this, decor));

      int[] buttonIds = {
        AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL
      };
      for (int id : buttonIds) {
        Button b = dialog.getButton(id);
        // A button the dialog was not given comes back null and is skipped.
        if (b == null) continue;
        b.setTextColor(theme.textColor);

        StateListDrawable sel = new StateListDrawable();
        // The states are checked in order. A button that is both focused and pressed takes this
        // focused look: a 0.30 accent blend with a 3-px accent border. Plain pressed gets 0.22
        // with 2 px, and the default gets a 0.05 text blend with a 1-px border.
        sel.addState(
            new int[] {android.R.attr.state_focused},
            LauncherHelper.createRoundedDrawable(
                LauncherHelper.blendColors(theme.surfaceColor, theme.accentColor, 0.30f),
                theme.accentColor, dp(12), 3));
        sel.addState(
            new int[] {android.R.attr.state_pressed},
            LauncherHelper.createRoundedDrawable(
                LauncherHelper.blendColors(theme.surfaceColor, theme.accentColor, 0.22f),
                theme.accentColor, dp(12), 2));
        sel.addState(
            new int[] {},
            LauncherHelper.createRoundedDrawable(
                LauncherHelper.blendColors(theme.surfaceColor, theme.textColor, 0.05f),
                theme.borderColor, dp(12), 1));
        b.setBackground(sel);
        // Labels keep their own case, and each button is at least dp(72) wide.
        b.setAllCaps(false);
        b.setMinWidth(dp(72));
      }
    }
    return dialog;
  }
}
