/*
 * Mutable pair of two strings with public fields and no behaviour.
 */
package app.launcher;

/**
 * Holder for two strings.
 */
public final class StringPair {
    public String first;
    public String second;
}
