/*
 * One watch-history entry as HistoryStore reads it from aura_history: title, subtitle, cover URL,
 * start intent URI, player package, the app it was opened from (extra), resume position and the
 * display name. Strings start empty, since readers test them without null checks.
 */
package app.launcher;

public final class CardState {
    public String title = "";
    public String subtitle = "";
    public String cover = "";
    public String intentUri = "";
    public String packageName = "";
    /** The package of the app the program was opened from, or "@self" for the launcher. */
    public String extra = "";
    /** Resume position in milliseconds. */
    public long position;
    /** Display name, two lines (show, then season and episode); empty when none is known. */
    public String name = "";
}
