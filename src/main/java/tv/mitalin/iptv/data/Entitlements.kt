/*
 * Decides which features a user may use. The ownsAllFeatures flag grants every key; otherwise only
 * keys in the unlocked set count.
 */
package tv.mitalin.iptv.data

/** Immutable access policy interpreted by the app. */
data class Entitlements(
    val ownsAllFeatures: Boolean,
    val unlockedFeatures: Set<String>,
) {
    /**
     * Matching is exact and case-sensitive. When ownsAllFeatures is true, any string passes, even
     * one missing from FEATURE_KEYS.
     */
    fun hasFeature(key: String): Boolean =
        ownsAllFeatures || key in unlockedFeatures

    companion object {
        /**
         * hasFeature never consults this set.
         */
        val FEATURE_KEYS: Set<String> = setOf(
            "multi_playlist",
            "advanced_epg",
            "catchup_timeshift",
            "recording",
            "multiview",
            "advanced_playback",
            "playlist_management",
            "favourites",
            "pip_background",
            "cloud_sync",
            "profiles",
            "parental",
            "backup_restore",
            "sports_hub",
        )

        /** Default state with no unlocked features. */
        val DEFAULT = Entitlements(
            ownsAllFeatures = false,
            unlockedFeatures = emptySet(),
        )
    }
}
