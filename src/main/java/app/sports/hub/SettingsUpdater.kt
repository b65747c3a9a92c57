/*
 * Applies the edit that mode selects, taking streamIds as input. Mode 0 maps a number to a sport
 * key, modes 1 to 5 rewrite the added, removed or manual-order lists of a GroupSettings, and any
 * other mode sets the group order of a PlaylistSettings. Each settings edit returns a copy.
 */
package app.sports.hub

import tv.mitalin.iptv.data.GroupSettingsManager.GroupSettings
import tv.mitalin.iptv.data.PlaylistSettingsManager.PlaylistSettings

// One of several settings updates over the same list; [mode] picks which one runs.
class SettingsUpdater(private val streamIds: List<*>, private val mode: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(rawSettings: Any?): Any? {
        when(mode) {
            0 -> {
                // The offset is 2: an input of 2 maps to streamIds[0], and inputs below 2 or past
                // the end give null.
                val index = (rawSettings as Number).toInt() - 2
                return when(index) {
                    in streamIds.indices -> {
                        val key = streamIds[index] as String
                        SportsIcons.inferSportKey(key)
                    }
                    else -> {
                        null
                    }
                }
            }
            1 -> {
                val settings = rawSettings as GroupSettings
                val ids = streamIds as List<Int>
                val idSet = ids.toHashSet()
                // Mode 1 adds ids, deduplicated with existing entries first, and drops them from
                // removed. For example, added [1,2], removed [3,4] and ids [2,3] give added
                // [1,2,3] and removed [4].
                val added = (settings.addedStreamIds + ids).distinct()
                val removed = settings.removedStreamIds.filter { it !in idSet }
                return settings.copy(addedStreamIds = added, removedStreamIds = removed)
            }
            2 -> {
                val settings = rawSettings as GroupSettings
                val ids = streamIds as List<Int>
                val idSet = ids.toHashSet()
                val added = settings.addedStreamIds.filter { it !in idSet }
                // Mode 2 takes ids out of added; for a custom group, removed is cleared, otherwise
                // ids are appended to it without duplicates.
                return settings.copy(
                    addedStreamIds = added,
                    removedStreamIds = if (settings.isCustomGroup) emptyList() else (settings.removedStreamIds + ids).distinct()
                )
            }
            3 -> {
                val settings = rawSettings as GroupSettings
                val ids = streamIds as List<Int>
                val idSet = ids.toHashSet()
                // Mode 3 replaces added with the ids alone instead of merging.
                val added = ids.distinct()
                val removed = settings.removedStreamIds.filter { it !in idSet }
                return settings.copy(addedStreamIds = added, removedStreamIds = removed)
            }
            4 -> {
                val settings = rawSettings as GroupSettings
                return settings.copy(manualOrder = streamIds as List<Int>)

            }
            5 -> {
                val settings = rawSettings as GroupSettings
                val ids = streamIds as List<Int>
                val idSet = ids.toHashSet()
                // Mode 5 mirrors mode 3: removed becomes exactly the ids, and the ids leave added.
                val removed = ids.distinct()
                val added = settings.addedStreamIds.filter { it !in idSet }
                return settings.copy(addedStreamIds = added, removedStreamIds = removed)
            }
            6 -> {
                val settings = rawSettings as PlaylistSettings
                // Mode 6 marks the group order as custom; any other mode stores it with
                // customGroupOrder false.
                return settings.copy(groupOrder = streamIds as List<String>, customGroupOrder = true)
            }
            else -> {
                val settings = rawSettings as PlaylistSettings
                return settings.copy(groupOrder = streamIds as List<String>, customGroupOrder = false)
            }
        }
    }
}
