/*
 * A Runnable carrying an int mode whose run returns immediately for every mode value.
 */
package app.launcher;

public final class LaunchTask implements Runnable {
    public final int mode;

    public LaunchTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Both modes do nothing.
        switch (this.mode) {
            case 0:
                return;
            default:
                return;
        }
    }
}
