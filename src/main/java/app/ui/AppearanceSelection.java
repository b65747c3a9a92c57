/*
 * Immutable value holding three appearance choices: theme, logo background and design style.
 * Equality, hashing and text form all cover exactly those three fields.
 */
package app.ui;

public final class AppearanceSelection {
    public final ThemeChoice theme;
    public final LogoBackgroundChoice logos;
    public final DesignStyleChoice style;

    public AppearanceSelection(ThemeChoice themeChoice, LogoBackgroundChoice logoBackgroundChoice, DesignStyleChoice designStyleChoice) {
        this.theme = themeChoice;
        this.logos = logoBackgroundChoice;
        this.style = designStyleChoice;
    }

    /**
     * The no-argument form gives the defaults BLUE, ORIGINAL and STANDARD.
     */
    public AppearanceSelection() {
        this(ThemeChoice.BLUE, LogoBackgroundChoice.ORIGINAL, DesignStyleChoice.STANDARD);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof AppearanceSelection)) {
                return false;
            }
            AppearanceSelection other = (AppearanceSelection) obj;
            // Enum constants are singletons, so comparing them with == gives the same result as
            // equals.
            return this.theme == other.theme && this.logos == other.logos && this.style == other.style;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes (theme * 31 + logos) * 31 + style from the enum hashes, so every field must be
        // non-null here.
        return this.style.hashCode() + ((this.logos.hashCode() + (this.theme.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Selection(theme=" + this.theme + ", logos=" + this.logos + ", style=" + this.style + ")";
    }
}
