package tv.mitalin.iptv.data

import kotlin.jvm.Transient
import kotlin.jvm.Volatile

/**
 * One family profile's parental-control policy: a small set of feature
 * switches, a playlist/addon/server scope plus a blocked-group list of category
 * keys, an optional maximum age rating, and the PIN gates for entering/leaving
 * the profile.
 *
 * `categorySet` is built lazily on first [blocks] call and cached in a
 * volatile field, so [blocks] never rebuilds the set per call.
 */
data class ParentalPolicy(
    val live: Boolean = true,
    val vod: Boolean = true,
    val series: Boolean = true,
    val addons: Boolean = true,
    val servers: Boolean = true,
    val playlistMode: String = "all",
    val addonMode: String = "all",
    val serverMode: String = "all",
    val blockedGroups: List<String> = emptyList(),
    val maxAge: Int? = null,
    val unrated: String = "allow",      // allow | block | pin
    val pinEnter: Boolean = false,
    val pinExit: Boolean = false,
    val canAccessSettings: Boolean = true,
    val screenTime: ScreenTimeLimit? = null,
    val bedTime: BedTimeLimit? = null,
    val allowedTimes: AllowedTimesLimit? = null,
) {
    /** The blocked "playlistId:categoryId" keys, under the names the channel loaders read them by. */
    val lockedCategoryKeys: List<String> get() = blockedGroups

    val lockedGroups: List<String> get() = blockedGroups

    /** Lazily-built set over [blockedGroups], for fast [blocks] lookups. */
    @Volatile
    @Transient
    private var categorySet: Set<String>? = null

    /**
     * Match is exact and case-sensitive, and an empty blockedGroups blocks nothing. Concurrent
     * first calls may each build a set; whichever write lands last is kept, and all hold the same
     * keys. The cache is declared outside the constructor, so copy() starts it as null and
     * rebuilds it from the copy's own list, and it plays no part in equals or hashCode.
     */
    fun blocks(key: String): Boolean =
        (categorySet ?: blockedGroups.toHashSet().also { categorySet = it }).contains(key)

    /**
     * True when any kind of video is gated (so external-app launches must be
     * blocked -- they expose no item category, so they can't be filtered).
     */
    fun blocksExternalVideo(): Boolean =
        !live || !vod || !series || maxAge != null || unrated == "block" || unrated == "pin"

    /** True when this policy permits [feature]. Unknown names fail closed. */
    fun permits(feature: String): Boolean =
        when (feature) {
            "live" -> live
            "vod" -> vod
            "series" -> series
            "addons" -> addons
            "servers" -> servers
            else -> false
        }

    /** True when any gate is set, i.e. this profile actually restricts anything. */
    fun restricted(): Boolean =
        !live || !vod || !series || !addons || !servers ||
            playlistMode != "all" || addonMode != "all" || serverMode != "all" ||
            blockedGroups.isNotEmpty() || maxAge != null ||
            unrated != "allow" || pinEnter || pinExit || !canAccessSettings ||
            (screenTime?.enabled == true) ||
            (bedTime?.enabled == true) ||
            (allowedTimes?.enabled == true)
}
