/*
 * Receives the success flag and message from a license activation.
 */
package app.launcher;

public interface LicenseCallback
{
    void onResult(final boolean ok, final String message);
}
