/*
 * Immutable bundle of a playlist's stored state: its entity, profile and account strings,
 * categories, channels, saved hidden, favourite, rename and group settings, group order and an
 * optional EPG plan. PlaylistOverrides reads it as the fallback for every value it does not
 * override.
 */
package app.organiser

import tv.mitalin.iptv.data.GroupSettingsManager.GroupSettings
import tv.mitalin.iptv.data.SyncedEpgPlan
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

data class PlaylistSnapshot(
    val playlist: PlaylistEntity,
    val profile: String,
    val account: String,
    val categories: List<Category>,
    val channels: List<Channel>,
    val hiddenGroups: Set<String>,
    val hiddenChannels: Set<Int>,
    val favourites: Set<Int>,
    val names: LinkedHashMap<Int, String>,
    val groups: LinkedHashMap<String, GroupSettings>,
    val groupOrder: List<String>,
    val epg: SyncedEpgPlan?
) {
    /**
     * Prints every property, including the full category and channel lists.
     */
    override fun toString(): String =
        "Snapshot(playlist=" + playlist + ", profile=" + profile + ", account=" + account +
            ", categories=" + categories + ", channels=" + channels + ", hiddenGroups=" + hiddenGroups +
            ", hiddenChannels=" + hiddenChannels + ", favourites=" + favourites + ", names=" + names +
            ", groups=" + groups + ", groupOrder=" + groupOrder + ", epg=" + epg + ")"
}
