/*
 * One ADB packet as AuraUtil.readAdbMessage reads it: the command word, its first argument and
 * the payload bytes.
 */
package app.launcher;

public final class AdbMessage {
    public int command;
    public int arg0;
    /** The payload, a byte[]. */
    public Object payload;
}
