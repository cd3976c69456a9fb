/*
 * Routes D-pad keys for launcher screens, with behaviour picked by mode: mode 0 sends focus from
 * the current element into the first content row, and the other modes let focus leave a search box
 * only when the caret sits at the text edge. Focus moves happen on key-down, but every event of a
 * handled key returns true, so its key-up is consumed too; other keys return false and reach the
 * view.
 */
package app.launcher;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraSearchActivity;

import java.util.ArrayList;

public final class KeyNavListener implements View.OnKeyListener {
    /**
     * Selects the branch in onKey: 0 and 1 expect an AuraActivity and any other value an
     * AuraSearchActivity, so a mismatched activity fails the cast.
     */
    public final int mode;
    public final Activity activity;

    public KeyNavListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        int direction = View.FOCUS_RIGHT;
        switch (this.mode) {
            case 0:
                AuraActivity activity = (AuraActivity) this.activity;
                activity.getClass();
                if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                    break;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Drops the section switch that RowFocusListener queued for this column.
                    activity.mainHandler.removeCallbacksAndMessages(view.getParent());
                    activity.showSection();
                    View firstFocusableContent = null;
                    // Only the sectionPane's first child is searched, and focus goes to the first
                    // focusable view collected from it; if that child is not a ViewGroup or holds
                    // nothing focusable, focus stays where it is but the key is still consumed.
                    if (activity.sectionPane.getChildAt(0) instanceof ViewGroup) {
                        ArrayList<View> nodes = new ArrayList<>();
                        AuraActivity.collectFocusable((ViewGroup) activity.sectionPane.getChildAt(0), nodes);
                        firstFocusableContent = !nodes.isEmpty() ? nodes.get(0) : null;
                    }
                    if (firstFocusableContent != null) {
                        firstFocusableContent.requestFocus();
                    }
                }
                return true;
            case 1:
                AuraActivity activity2 = (AuraActivity) this.activity;
                activity2.getClass();
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    direction = View.FOCUS_DOWN;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    direction = View.FOCUS_UP;
                } else {
                    // Left with the caret at position 0 is swallowed so focus stays in the box;
                    // left anywhere else falls through to false and moves the caret.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && activity2.searchBox.getSelectionStart() <= 0) {
                        return true;
                    }
                    // Right leaves the box only once the selection end reaches the text length;
                    // with text "abc" and the caret at 1, 1 < 3, so the key goes to the box and
                    // moves the caret.
                    if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || activity2.searchBox.getSelectionEnd() < activity2.searchBox.length()) {
                        break;
                    }
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        View vw = view.focusSearch(direction);
                        if (vw != null) {
                            vw.requestFocus();
                        }
                    }
                    return true;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    View vw2 = view.focusSearch(direction);
                    if (vw2 != null) {
                        vw2.requestFocus();
                    }
                }
                return true;
            default:
                AuraSearchActivity searchActivity = (AuraSearchActivity) this.activity;
                searchActivity.getClass();
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    direction = View.FOCUS_DOWN;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    direction = View.FOCUS_UP;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && searchActivity.searchBox.getSelectionStart() <= 0) {
                    direction = View.FOCUS_LEFT;
                } else if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || searchActivity.searchBox.getSelectionEnd() < searchActivity.searchBox.length()) {
                    break;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    View vw3 = view.focusSearch(direction);
                    if (vw3 != null) {
                        vw3.requestFocus();
                    }
                }
                return true;
        }
        return false;
    }
}
