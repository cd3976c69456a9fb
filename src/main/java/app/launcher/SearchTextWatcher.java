/*
 * A text watcher shared by two search fields, where only afterTextChanged does any work. In mode 0
 * it copies the text into the launcher activity's searchQuery, then either switches to tab 1 with
 * a full rebuild or refreshes just the tiles. In other modes it cancels the search activity's
 * pending query task and schedules a new one with the trimmed text.
 */
package app.launcher;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;

/**
 * Mode 0 feeds the launcher's search box; other modes debounce the search
 * activity's query by 350 ms.
 */
public final class SearchTextWatcher implements TextWatcher {
  public final int mode;
  public final Activity activity;

  public SearchTextWatcher(Activity activity, int op) {
    this.mode = op;
    this.activity = activity;
  }

  @Override public final void beforeTextChanged(CharSequence seq, int start, int count, int after) {
  }

  @Override public final void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  @Override public final void afterTextChanged(Editable s) {
    Activity activity = this.activity;
    int op = this.mode;
    String text = s.toString();
    switch (op) {
      case 0:
      {
        AuraActivity a = (AuraActivity) activity;
        // Unchanged text returns early, so setting the same text again causes no rebuild.
        if (text.equals(a.searchQuery)) return;
        a.searchQuery = text;
        if (a.currentTab != 1) {
          a.currentTab = 1;
          a.rebuildScreen("search");
          if (a.searchBox != null) {
            // Puts the cursor after the last character so that typing continues at the end.
            a.searchBox.setSelection(a.searchBox.length());
          }
        } else if (a.appsGrid != null && (a.currentTab == 1 || a.currentTab == 0 && a.allAppsOpen)) {
          a.rebuildTiles();
        }
        break;
      }
      default:
      {
        AuraSearchActivity a = (AuraSearchActivity) activity;
        // Cancelling the earlier task means only the last edit within 350 ms starts a search.
        // Typing three letters 100 ms apart yields one search, 350 ms after the third letter.
        if (a.pendingSearch[0] != null) {
          a.uiHandler.removeCallbacks(a.pendingSearch[0]);
        }
        final String q = text.trim();
        // Kept in the activity's pendingSearch slot so that the next keystroke can find and
        // cancel it.
        a.pendingSearch[0] = new TaskRunnable(a, q, 4);
        a.uiHandler.postDelayed(a.pendingSearch[0], 350);
        break;
      }
    }
  }
}
