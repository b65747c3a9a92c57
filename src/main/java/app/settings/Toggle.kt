/*
 * A settings entry with a changeable checked state, a toggle callback and an optional move
 * callback.
 */
package app.settings

data class Toggle(
    override val key: String,
    val title: String,
    val subtitle: String?,
    var checked: Boolean,
    val onToggle: (Boolean) -> Any?,
    val onMove: ((Int) -> Any?)? = null,
) : SettingsItem()
