/*
 * Click listener that runs its Runnable once per click. key only picks a switch branch, and every
 * value, including unknown ones, runs the same action.
 */
package app.launcher;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int key;
    public final Runnable action;

    public RunnableClickListener(Runnable runnable, int n) {
        this.key = n;
        this.action = runnable;
    }

    @Override
    public final void onClick(View vector) {
        switch (this.key) {
            case 0:
            default: {
                this.action.run();
                break;
            }
            case 1: {
                this.action.run();
                break;
            }
            case 2: {
                this.action.run();
                break;
            }
        }
    }
}
