package app.epg2

import androidx.recyclerview.widget.d_2
import androidx.recyclerview.widget.e_2
import app.home.channels.PendingCategorySubmit

/**
 * kind 0 compares guide rows, kind 1 compares categories, and any other kind delegates to an e_2.
 */
class GuideDiffCallback(
    private val kind: Int,
    private val source: Any,
) : d_2() {
    override fun l(): Int = when (kind) {
        0 -> (source as PendingSubmit).oldRows.size
        1 -> (source as PendingCategorySubmit).oldCategories.size
        else -> (source as e_2).e.size
    }

    override fun k(): Int = when (kind) {
        0 -> (source as PendingSubmit).newRows.size
        1 -> (source as PendingCategorySubmit).newCategories.size
        else -> (source as e_2).f.size
    }

    /**
     * For rows, equal computeHashCode values count as a match. For the delegated kind, both
     * entries null match, and exactly one null throws AssertionError.
     */
    override fun a(oldItemPosition: Int, newItemPosition: Int): Boolean = when (kind) {
        0 -> {
            val d = source as PendingSubmit
            d.oldRows[oldItemPosition].computeHashCode() == d.newRows[newItemPosition].computeHashCode()
        }
        1 -> {
            val d = source as PendingCategorySubmit
            d.oldCategories[oldItemPosition] == d.newCategories[newItemPosition]
        }
        else -> {
            val d = source as e_2
            val oldList = d.e[oldItemPosition]
            val newList = d.f[newItemPosition]
            if (oldList != null && newList != null) {
                (d.i.b.f as d_2).b(oldList, newList)
            } else if (oldList != null || newList != null) {
                throw AssertionError()
            } else {
                true
            }
        }
    }

    /**
     * Rows match by channel identity, meaning streamId plus playlistId, and categories match by
     * categoryId. For the delegated kind, null entries match only when both are null.
     */
    override fun c(oldItemPosition: Int, newItemPosition: Int): Boolean = when (kind) {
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
        else -> {
            val d = source as e_2
            val oldList = d.e[oldItemPosition]
            val newList = d.f[newItemPosition]
            if (oldList == null || newList == null) oldList == null && newList == null
            else (d.i.b.f as d_2).d(oldList, newList)
        }
    }

    /**
     * A row gets the "payload_channel_label" payload only when its window, logo, segment count,
     * and first and last segment programmes are unchanged and only the favourite flag or name
     * differs. Every other row change returns null. Middle segments are not compared.
     */
    override fun i(oldItemPosition: Int, newItemPosition: Int): Any? = when (kind) {
        0 -> {
            val d = source as PendingSubmit
            val oldRow = d.oldRows[oldItemPosition]
            val newRow = d.newRows[newItemPosition]
            when {
                oldRow.windowStartUnix != newRow.windowStartUnix -> null
                oldRow.channel.preferredLogoUrl != newRow.channel.preferredLogoUrl -> null
                oldRow.segments.size != newRow.segments.size -> null
                oldRow.segments.firstOrNull()?.programme != newRow.segments.firstOrNull()?.programme -> null
                oldRow.segments.lastOrNull()?.programme != newRow.segments.lastOrNull()?.programme -> null
                oldRow.channel.isFavourite != newRow.channel.isFavourite ||
                    oldRow.channel.name != newRow.channel.name -> "payload_channel_label"
                else -> null
            }
        }
        2 -> {
            val d = source as e_2
            val oldList = d.e[oldItemPosition]
            val newList = d.f[newItemPosition]
            // Both entries must be non-null here; a null on either side throws.
            if (oldList == null || newList == null) {
                throw AssertionError()
            }
            (d.i.b.f as d_2).j(oldList, newList)
        }
        else -> super.i(oldItemPosition, newItemPosition)
    }
}
