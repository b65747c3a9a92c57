package app.ui

/** What is drawn behind channel logos; [id] is the stored value. */
enum class LogoBackgroundChoice(val id: String, val label: String) {
    ORIGINAL("original", "Original"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark"),
}
