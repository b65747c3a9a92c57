/*
 * Validates and forwards sports settings into a SportsPreferences instance; the quality priority
 * accepts only four fixed codes, while the three boolean flags are written straight through.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.sports.SportsPreferences

class SportsPreferenceSetter(
    private val preferences: SportsPreferences,
) {
    /**
     * Matching is exact and case-sensitive, so "4k_first" leaves the stored value unchanged.
     */
    fun setChannelQualityPriority(priority: String) {
        // Unknown priorities are ignored
        if (listOf("4K_FIRST", "FHD_FIRST", "HD_FIRST", "SD_FIRST").contains(priority)) {
            preferences.channelQualityPriority = priority
        }
    }

    fun setHideScores(enabled: Boolean) {
        preferences.hideScores = enabled
    }

    fun setCompactScores(enabled: Boolean) {
        preferences.compactScores = enabled
    }

    fun setEnableSupplementalLiveFeeds(enabled: Boolean) {
        preferences.enableSupplementalLiveFeeds = enabled
    }
}
