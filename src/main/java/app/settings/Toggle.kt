package app.settings

data class Toggle(
    override val key: String,
    val title: String,
    val subtitle: String?,
    var checked: Boolean,
    val onToggle: Function1<*, *>,
    val onMove: Function1<*, *>? = null,
) : SettingsItem()
