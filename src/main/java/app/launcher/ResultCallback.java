/*
 * Callback that receives one result as a boolean flag and a text string.
 */
package app.launcher;

public interface ResultCallback {
    void onResult(boolean ok, String message);
}
