/*
 * Keeps D-pad left and right focus moves inside a horizontal row by comparing the on-screen x
 * position of the current view with that of the view focusSearch would pick. Mode 0 confines both
 * directions to views sharing the current parent; other modes confine only right moves to the
 * parent and let left moves reach any view lying further left.
 */
package app.launcher;

import android.view.KeyEvent;
import android.view.View;

public final class FocusEdgeListener implements View.OnKeyListener {
    public final int mode;

    public FocusEdgeListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Consumes left/right keys that would move focus out of the row or backwards.
        switch (this.mode) {
            case 0:
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // With no peer, or a peer under another parent, the key is consumed so focus
                    // stays put.
                    View peer = v.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
                    if (peer != null && peer.getParent() == v.getParent()) {
                        int[] from = new int[2];
                        int[] to = new int[2];
                        v.getLocationOnScreen(from);
                        peer.getLocationOnScreen(to);
                        // A peer that is not strictly further in the pressed direction means focus
                        // would wrap, so the key is consumed; with v at x=400 and the right peer
                        // at x=100, 100 <= 400 blocks the move.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (to[0] <= from[0]) {
                                return true;
                            }
                            return false;
                        }
                        if (to[0] >= from[0]) {
                            return true;
                        }
                        return false;
                    }
                    return true;
                }
                return false;
            default:
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    View peer2 = v.focusSearch(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
                    if (peer2 != null) {
                        int[] from2 = new int[2];
                        int[] to2 = new int[2];
                        v.getLocationOnScreen(from2);
                        peer2.getLocationOnScreen(to2);
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            if (to2[0] >= from2[0]) {
                                return true;
                            }
                            return false;
                        }
                        if (peer2.getParent() != v.getParent() || to2[0] <= from2[0]) {
                            return true;
                        }
                        return false;
                    }
                    return true;
                }
                return false;
        }
    }
}
