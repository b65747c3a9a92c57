package app.ui

import tv.mitalin.iptv.R

/** The colour themes of the Appearance settings; [id] is the stored value, [overlay] the theme overlay. */
enum class ThemeChoice(val id: String, val label: String, val overlay: Int) {
    BLUE("blue", "Blue", R.style.ThemeOverlay_Mitalin_Blue),
    PURPLE("purple", "Purple", R.style.ThemeOverlay_Mitalin_Purple),
    GREEN("green", "Green", R.style.ThemeOverlay_Mitalin_Green),
    AMBER("amber", "Amber", R.style.ThemeOverlay_Mitalin_Amber),
}
