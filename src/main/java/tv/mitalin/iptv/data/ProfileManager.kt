/*
 * Declares ProfileManager, whose only member is a nested data class that gathers one profile's
 * saved state, from favourites and a PIN hash to resume points and watched episodes, into a single
 * value.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity

class ProfileManager {
    /**
     * Only favourites, lockedCategories and pinHash must be passed. parentalSettings, the three
     * order maps and groupSettings default to null rather than empty, so code reading them must
     * handle null apart from an empty map.
     */
    data class ProfilePayload(
        val favourites: List<FavouriteEntity>,
        val lockedCategories: Set<String>,
        val pinHash: String?,
        val parentalSettings: Map<String, String>? = null,
        val hiddenChannelIds: Set<String> = emptySet(),
        val blockedChannelIds: Set<String> = emptySet(),
        val hiddenGroupIds: Map<Long, Set<String>> = emptyMap(),
        val blockedGroupIds: Map<Long, Set<String>> = emptyMap(),
        val groupOrder: Map<Long, List<String>>? = null,
        val vodGroupOrder: Map<Long, List<String>>? = null,
        val seriesGroupOrder: Map<Long, List<String>>? = null,
        val groupSettings: Map<Long, Map<String, GroupSettingsManager.GroupSettings>>? = null,
        val resumePlayback: List<ResumePlaybackEntity> = emptyList(),
        val addonLibrary: List<AddonLibraryEntity> = emptyList(),
        val watchedEpisodes: List<WatchedEpisodeEntity> = emptyList(),
        val myList: List<MyListEntity> = emptyList()
    )
}
