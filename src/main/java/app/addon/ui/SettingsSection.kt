package app.addon.ui

/** The pages of the add-on settings screen, in the order they are shown. */
enum class SettingsSection(val title: String) {
    APPEARANCE("Appearance"),
    LAYOUT("Layout"),
    PLAYBACK("Playback"),
    SUBTITLES("Subtitles"),
    STREAMS("Streams & Debrid"),
    CATALOGUE("Catalogues"),
    ADVANCED("Advanced"),
}
