/*
 * Gives DiffUtil the identity and content checks for two lists: item is the old list and
 * configuration is the new one. The type value picks which element class both lists hold: 0
 * BrowseRow, 1 AddonLibraryEntity, 2 CatalogItem, 3 ListEntry subclasses, and any other value
 * SportsHighlightCard. DiffUtil first pairs rows with areItemsTheSame and then asks
 * areContentsTheSame only for those pairs. Lists holding another class than the one type names
 * throw ClassCastException at the cast.
 */
package app.addon.ui

import androidx.recyclerview.widget.DiffUtil
import app.search.ChannelItem
import app.search.DayHeaderItem
import app.search.FurtherAheadItem
import app.search.GroupItem
import app.search.ListEntry
import app.search.ProgrammeItem
import app.search.SectionHeaderItem
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.sports.SportsHighlightCard

internal class ItemDiffCallback(
    private val item: List<*>,
    private val configuration: List<*>,
    private val type: Int
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = item.size
    override fun getNewListSize(): Int = configuration.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when (type) {
        0 -> (item[oldItemPosition] as BrowseRow).key ==
            (configuration[newItemPosition] as BrowseRow).key
        1 -> (item[oldItemPosition] as AddonLibraryEntity).contentId ==
            (configuration[newItemPosition] as AddonLibraryEntity).contentId
        2 -> {
            val oldPreview = (item[oldItemPosition] as CatalogItem).preview
            val newPreview = (configuration[newItemPosition] as CatalogItem).preview
            // The type is compared as well as the id, so a movie and a series sharing an id are
            // separate rows.
            oldPreview.type == newPreview.type && oldPreview.id == newPreview.id
        }
        3 -> {
            val oldEntry = item[oldItemPosition] as ListEntry
            val newEntry = configuration[newItemPosition] as ListEntry
            // Entries of different subclasses never match, so a header replaced by a channel at
            // the same place is a remove plus an insert.
            when {
                oldEntry is SectionHeaderItem && newEntry is SectionHeaderItem ->
                    oldEntry.title == newEntry.title
                // Every FurtherAheadItem matches every other one, so it acts as a single
                // placeholder row.
                oldEntry is FurtherAheadItem && newEntry is FurtherAheadItem -> true
                oldEntry is DayHeaderItem && newEntry is DayHeaderItem ->
                    oldEntry.label == newEntry.label && oldEntry.isCatchup == newEntry.isCatchup
                oldEntry is GroupItem && newEntry is GroupItem ->
                    oldEntry.group.playlistId == newEntry.group.playlistId &&
                        oldEntry.group.categoryId == newEntry.group.categoryId
                oldEntry is ChannelItem && newEntry is ChannelItem ->
                    oldEntry.channel.playlistId == newEntry.channel.playlistId &&
                        oldEntry.channel.streamId == newEntry.channel.streamId
                // The catchup flag is part of identity, so the same programme switching into
                // catchup is a remove plus an insert rather than a rebind.
                oldEntry is ProgrammeItem && newEntry is ProgrammeItem ->
                    oldEntry.channel.playlistId == newEntry.channel.playlistId &&
                        oldEntry.channel.streamId == newEntry.channel.streamId &&
                        oldEntry.programme.id == newEntry.programme.id &&
                        oldEntry.isCatchup == newEntry.isCatchup
                else -> false
            }
        }
        else -> (item[oldItemPosition] as SportsHighlightCard).id ==
            (configuration[newItemPosition] as SportsHighlightCard).id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when (type) {
        0 -> item[oldItemPosition] == configuration[newItemPosition]
        1 -> {
            val oldEntity = item[oldItemPosition] as AddonLibraryEntity
            val newEntity = configuration[newItemPosition] as AddonLibraryEntity
            // Only name and poster are compared, so changes to other fields of a library entity
            // leave the bound row as it is.
            oldEntity.name == newEntity.name && oldEntity.poster == newEntity.poster
        }
        // CatalogItem is a data class, so a change in watched, ratingOverride or sourceKey alone
        // is enough to rebind the row.
        2 -> item[oldItemPosition] == configuration[newItemPosition]
        3 -> item[oldItemPosition] == configuration[newItemPosition]
        else -> item[oldItemPosition] == configuration[newItemPosition]
    }
}
