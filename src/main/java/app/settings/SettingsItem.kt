package app.settings

/**
 * One entry of a settings list page (Header, Action or Toggle); key identifies its row for focus.
 */
sealed class SettingsItem {
    abstract val key: String
}
