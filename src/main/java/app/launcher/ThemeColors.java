/*
 * The colours of one launcher theme, built by LauncherHelper.buildTheme from aura_theme and
 * aura_focus. The files read the same slots under several names, so each slot is also held under
 * those names: background, surface (card), border (stroke, outline, idle), text, muted text,
 * accent (focus, active) and onAccent, the dark colour drawn on an accent-coloured card.
 */
package app.launcher;

public final class ThemeColors {
    public final int background, backgroundColor;
    /** Only the home background gradient uses it. */
    public final int glow;
    public final int surface, surfaceColor, cardColor;
    public final int border, borderColor, stroke, strokeColor, outlineColor, idleColor;
    public final int text, textColor, textPrimary, primaryText, foreground, foregroundColor;
    public final int textMuted, mutedTextColor, textSecondary, secondaryText, secondaryTextColor, inactiveColor;
    public final int accent, accentColor, focusColor, activeColor;
    /** The colour of the "more" tile's glyph. */
    public final int moreGlyphColor;
    public final int onAccent;
    /** The light theme; its dark text turns white over a wallpaper, which it darkens. */
    public final boolean light, useWallpaper;

    public ThemeColors(int background, int glow, int surface, int border, int text, int textMuted, int accent, int onAccent, boolean light) {
        this.background = this.backgroundColor = background;
        this.glow = glow;
        this.surface = this.surfaceColor = this.cardColor = surface;
        this.border = this.borderColor = this.stroke = this.strokeColor = this.outlineColor = this.idleColor = border;
        this.text = this.textColor = this.textPrimary = this.primaryText = this.foreground = this.foregroundColor = text;
        this.textMuted = this.mutedTextColor = this.textSecondary = this.secondaryText = this.secondaryTextColor = this.inactiveColor = textMuted;
        this.accent = this.accentColor = this.focusColor = this.activeColor = this.moreGlyphColor = accent;
        this.onAccent = onAccent;
        this.light = this.useWallpaper = light;
    }
}
