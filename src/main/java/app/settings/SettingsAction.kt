/*
 * A settings item with a key, title, optional subtitle and a click callback.
 */
package app.settings

data class Action(override val key: String, val title: String, val subtitle: String? = null, val onClick: () -> Unit) : SettingsItem()
