/*
 * Records playlist edits on top of a fixed PlaylistSnapshot. Each map holds only the values set
 * through this object. Each getter checks its map first, then the snapshot's saved settings, then
 * the channel's or category's own data. Group membership is kept as per-group added and removed
 * stream id lists, which getChannels applies to the snapshot's channels. The "__favourites__"
 * group is instead kept as per-channel favourite flags. hasChanges reports whether any entry was
 * recorded.
 */
package app.organiser

import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

class PlaylistOverrides(val snapshot: PlaylistSnapshot) {
    /**
     * A true value means hidden, as read by isCategoryHidden; an absent key falls back to
     * snapshot.hiddenGroups.
     */
    val categoryVisibility = LinkedHashMap<String, Boolean>()
    val channelVisibility = LinkedHashMap<Int, Boolean>()
    val favourites = LinkedHashMap<Int, Boolean>()
    /**
     * A key mapped to null resets a rename: getChannelName then skips snapshot.names and uses the
     * channel's own name.
     */
    val channelNames = LinkedHashMap<Int, String?>()
    /**
     * A null value makes getCategoryName skip the saved renamedName and custom name and use the
     * category's own name.
     */
    val categoryNames = LinkedHashMap<String, String?>()
    val manualOrders = LinkedHashMap<String, List<Int>>()
    val channelMoves = LinkedHashMap<Int, GuideChoice?>()
    val customCategories = LinkedHashMap<String, String>()
    /**
     * Ids listed here are dropped from getCategories entirely, separately from categoryVisibility.
     */
    val hiddenCategories = LinkedHashSet<String>()
    val addedStreams = LinkedHashMap<String, List<Int>>()
    val removedStreams = LinkedHashMap<String, List<Int>>()
    /**
     * Any non-null value, even an empty list, makes hasChanges true.
     */
    var order: List<String>? = null

    fun addChannels(groupId: String, streamIds: Collection<Int>) {
        // Empty input returns before anything is written, so no empty entry is recorded.
        if (streamIds.isEmpty()) return
        // The favourites pseudo-group is tracked through per-channel flags
        if (groupId == "__favourites__") {
            streamIds.forEach { favourites[it] = true }
            // Ids are appended only when an order already exists; for example, order [5,7] plus
            // [7,9] becomes [5,7,9].
            val order = manualOrders[groupId] ?: snapshot.groups[groupId]?.manualOrder.orEmpty()
            if (order.isNotEmpty()) {
                manualOrders[groupId] = (order + streamIds).distinct()
            }
            return
        }
        val target = streamIds.toSet()
        // Adding clears matching removals; for example, added [3] and removed [4,5] with [5,6]
        // give added [3,5,6] and removed [4].
        val added = (getAddedStreams(groupId) + streamIds).distinct()
        val removed = getRemovedStreams(groupId).filter { it !in target }
        addedStreams[groupId] = added
        // removedStreams is written only when the list actually changed.
        if (removed != getRemovedStreams(groupId)) {
            removedStreams[groupId] = removed
        }
    }

    /**
     * A session list replaces the snapshot list rather than merging with it, even when it is
     * empty.
     */
    fun getAddedStreams(groupId: String): List<Int> =
        addedStreams[groupId] ?: snapshot.groups[groupId]?.addedStreamIds.orEmpty()

    fun getCategories(): List<Category> {
        val customs = customCategories.map {
            Category(
                categoryId = it.key,
                categoryName = it.value,
                playlistId = snapshot.playlist.id,
                customOwnerPlaylistId = snapshot.playlist.id
            )
        }
        // Custom categories come first, so distinctBy keeps them over a snapshot category with the
        // same id.
        return (customs + snapshot.categories)
            .distinctBy { it.categoryId }
            .filterNot { it.categoryId in hiddenCategories }
    }

    fun getChannelName(c: Channel): String =
        if (channelNames.containsKey(c.streamId)) {
            channelNames[c.streamId] ?: c.name
        } else {
            snapshot.names[c.streamId] ?: c.name
        }

    fun getChannels(groupId: String): List<Channel> {
        // "__all__" ignores the added and removed lists.
        if (groupId == "__all__") return snapshot.channels
        if (groupId == "__favourites__") return snapshot.channels.filter { c -> isFavourite(c) }
        // Custom groups consist only of added streams; other groups start from channels whose
        // categoryId matches.
        var base = if (isCustomGroup(groupId)) {
            emptyList()
        } else {
            snapshot.channels.filter { it.categoryId == groupId }
        }
        val removed = getRemovedStreams(groupId).toSet()
        if (removed.isNotEmpty()) base = base.filter { it.streamId !in removed }

        val added = getAddedStreams(groupId)
        if (added.isEmpty()) return base

        // Added ids already in base are skipped, and ids absent from snapshot.channels are dropped
        // by the byId lookup.
        val existing = base.mapTo(HashSet()) { c -> c.streamId }
        val byId = snapshot.channels.associateBy { c -> c.streamId }
        val extras = added.mapNotNull { streamId ->
            if (streamId in existing) null else byId[streamId]
        }
        return base + extras
    }

    /**
     * A stored false overrides a snapshot favourite.
     */
    fun isFavourite(c: Channel): Boolean = favourites[c.streamId] ?: (c.streamId in snapshot.favourites)

    fun hasChanges(): Boolean =
        categoryVisibility.isNotEmpty() ||
            channelVisibility.isNotEmpty() ||
            favourites.isNotEmpty() ||
            channelNames.isNotEmpty() ||
            categoryNames.isNotEmpty() ||
            manualOrders.isNotEmpty() ||
            channelMoves.isNotEmpty() ||
            customCategories.isNotEmpty() ||
            hiddenCategories.isNotEmpty() ||
            addedStreams.isNotEmpty() ||
            removedStreams.isNotEmpty() ||
            order != null

    fun getCategoryName(c: Category): String =
        if (categoryNames.containsKey(c.categoryId)) {
            categoryNames[c.categoryId] ?: c.categoryName
        } else {
            // Without an override, the saved rename wins, then the custom group name, then the
            // category's own name.
            snapshot.groups[c.categoryId]?.renamedName
                ?: customCategories[c.categoryId]
                ?: c.categoryName
        }

    fun isCategoryHidden(c: Category): Boolean =
        categoryVisibility[c.categoryId] ?: (c.categoryId in snapshot.hiddenGroups)

    fun isChannelHidden(c: Channel): Boolean =
        channelVisibility[c.streamId] ?: (c.streamId in snapshot.hiddenChannels)

    fun isCustomGroup(groupId: String): Boolean =
        customCategories.containsKey(groupId) || snapshot.groups[groupId]?.isCustomGroup == true

    fun removeChannels(groupId: String, streamIds: List<Int>) {
        if (streamIds.isEmpty()) return
        val target = streamIds.toSet()
        if (groupId == "__favourites__") {
            // Flags are set to false rather than removed, so they shadow snapshot favourites.
            streamIds.forEach { favourites[it] = false }
            manualOrders[groupId]?.let { order ->
                manualOrders[groupId] = order.filterNot { it in target }
            }
            return
        }
        // In custom groups, removal only trims the added list; other groups also record the ids as
        // removed, which excludes them from the base channels.
        addedStreams[groupId] = getAddedStreams(groupId).filterNot { it in target }
        if (!isCustomGroup(groupId)) {
            removedStreams[groupId] = (getRemovedStreams(groupId) + streamIds).distinct()
        }
        manualOrders[groupId]?.let { order ->
            manualOrders[groupId] = order.filterNot { it in target }
        }
    }

    fun getRemovedStreams(groupId: String): List<Int> =
        removedStreams[groupId] ?: snapshot.groups[groupId]?.removedStreamIds.orEmpty()
}
