package tv.mitalin.iptv.data

/** What a backup holds; [wireName] is the value of the envelope's "scope" field, [label] its name on screen. */
enum class BackupScope(val wireName: String, val label: String) {
    FULL_ACCOUNT("full_account", "Full account"),
    SELECTED_PROFILES("selected_profiles", "Selected profiles"),
    DEVICE_SETTINGS_ONLY("device_settings", "Device settings only");

    companion object {
        /** The scope a stored "scope" value names; unknown or missing values read as a full account. */
        fun fromWireName(value: String?): BackupScope = entries.firstOrNull { it.wireName == value } ?: FULL_ACCOUNT
    }
}
