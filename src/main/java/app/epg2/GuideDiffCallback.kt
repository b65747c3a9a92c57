/*
 * Drives DiffUtil for two list types chosen by kind: guide rows from a PendingSubmit and
 * categories from a PendingCategorySubmit, with source cast again on every call. Any other kind
 * makes the size, item and content checks throw, while getChangePayload falls back to the DiffUtil
 * default.
 */
package app.epg2

import androidx.recyclerview.widget.DiffUtil
import app.home.channels.PendingCategorySubmit

/**
 * kind 0 compares guide rows and kind 1 compares categories.
 */
class GuideDiffCallback(
    private val kind: Int,
    private val source: Any,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = when (kind) {
        0 -> (source as PendingSubmit).oldRows.size
        1 -> (source as PendingCategorySubmit).oldCategories.size
        else -> error("kind $kind")
    }

    override fun getNewListSize(): Int = when (kind) {
        0 -> (source as PendingSubmit).newRows.size
        1 -> (source as PendingCategorySubmit).newCategories.size
        else -> error("kind $kind")
    }

    /**
     * For rows, equal contentHash values count as a match.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when (kind) {
        0 -> {
            val d = source as PendingSubmit
            d.oldRows[oldItemPosition].contentHash() == d.newRows[newItemPosition].contentHash()
        }
        1 -> {
            val d = source as PendingCategorySubmit
            // Categories are compared with their own equals, unlike rows, which compare
            // contentHash.
            d.oldCategories[oldItemPosition] == d.newCategories[newItemPosition]
        }
        else -> error("kind $kind")
    }

    /**
     * Rows match by channel identity, meaning streamId plus playlistId, and categories match by
     * categoryId.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = when (kind) {
        0 -> {
            val d = source as PendingSubmit
            val oldRow = d.oldRows[oldItemPosition]
            val newRow = d.newRows[newItemPosition]
            oldRow.channel.streamId == newRow.channel.streamId &&
                oldRow.channel.playlistId == newRow.channel.playlistId
        }
        1 -> {
            val d = source as PendingCategorySubmit
            d.oldCategories[oldItemPosition].categoryId == d.newCategories[newItemPosition].categoryId
        }
        else -> error("kind $kind")
    }

    /**
     * DiffUtil asks for a payload only for pairs whose items match but whose contents differ;
     * returning null means a full rebind.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? = when (kind) {
        0 -> {
            val d = source as PendingSubmit
            val oldRow = d.oldRows[oldItemPosition]
            val newRow = d.newRows[newItemPosition]
            // Any change to the window start, the logo, the segment count, or the first or last
            // programme forces a full rebind before the label check is reached.
            when {
                oldRow.windowStartUnix != newRow.windowStartUnix -> null
                oldRow.channel.preferredLogoUrl != newRow.channel.preferredLogoUrl -> null
                oldRow.segments.size != newRow.segments.size -> null
                oldRow.segments.firstOrNull()?.programme != newRow.segments.firstOrNull()?.programme -> null
                oldRow.segments.lastOrNull()?.programme != newRow.segments.lastOrNull()?.programme -> null
                // Only a favourite or name change, with everything above equal, yields the label
                // payload; a rename that comes with segments going from 4 to 5 still returns null.
                oldRow.channel.isFavourite != newRow.channel.isFavourite ||
                    oldRow.channel.name != newRow.channel.name -> "payload_channel_label"
                else -> null
            }
        }
        else -> super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
