/*
 * A settings list entry that has only a key and a title.
 */
package app.settings

data class Header(
    override val key: String,
    val title: String,
) : SettingsItem()
