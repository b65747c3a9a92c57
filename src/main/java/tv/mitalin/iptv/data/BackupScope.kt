package tv.mitalin.iptv.data

/** What a backup holds; [wireName] is the value of the envelope's "scope" field. */
enum class BackupScope(val wireName: String) {
    FULL_ACCOUNT("full_account"),
    SELECTED_PROFILES("selected_profiles"),
    DEVICE_SETTINGS_ONLY("device_settings");

    companion object {
        /** The scope a stored "scope" value names; unknown or missing values read as a full account. */
        fun fromWireName(value: String?): BackupScope = entries.firstOrNull { it.wireName == value } ?: FULL_ACCOUNT
    }
}
