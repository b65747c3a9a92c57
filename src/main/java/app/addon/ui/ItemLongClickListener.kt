/*
 * One long-click listener serves many screens. The integer kind picks the handler, and owner and
 * data are cast to the types that handler expects, so a wrong pair throws ClassCastException only
 * when the view is long-pressed. Each handler returns true when it consumes the press and false
 * when it declines, so Android can fall back to its default handling.
 */
package app.addon.ui

import android.view.View
import app.home.channels.CategoryAdapter
import app.home.channels.CategoryViewHolder
import app.home.channels.CategoryWithCount
import app.home.channels.LiveTvController
import app.recordings.listeners.RecordingActionCallback
import app.settings.ChannelDialogs
import app.sports.hub.LeagueRail
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Shared long-click listener; [kind] selects which owner/data pair it handles.
 */
class ItemLongClickListener(
    val owner: Any?,
    val kind: Int,
    val data: Any?
) : View.OnLongClickListener {

    /**
     * Sets kind 2, so a preview callback and its preview always go to the matching branch.
     */
    constructor(callback: (MetaPreview) -> Unit, preview: MetaPreview) : this(callback, 2, preview)

    override fun onLongClick(view: View): Boolean = when (kind) {
        1 -> {
            (owner as ContentRowAdapter).onLongPressed(data as BrowseItem)
            true
        }
        // Only the function shape is checked at runtime, because generics are erased. A callback
        // with the wrong parameter type fails only when it is called.
        2 -> {
            @Suppress("UNCHECKED_CAST")
            val callback = owner as (MetaPreview) -> Unit
            callback(data as MetaPreview)
            true
        }
        // A null callback leaves the press unconsumed.
        3 -> {
            val callback = owner as AddonStreamCallback?
            val stream = data as AddonStream
            if (callback != null) {
                callback.invoke(stream)
                true
            } else {
                false
            }
        }
        // The press is ignored when the holder has no category, when the category is a header, or
        // when it is the CREATE_NEW_GROUP entry. Otherwise the long-click hook runs first and then
        // the optional menu.
        4 -> {
            val holder = owner as CategoryViewHolder
            val adapter = data as CategoryAdapter
            val category: Category? = holder.category
            if (category != null && !category.isHeader && category.categoryId != "CREATE_NEW_GROUP") {
                adapter.onCategoryLongClick(category)
                adapter.onCategoryMenu?.invoke(category, holder.itemView)
                true
            } else {
                false
            }
        }
        5 -> {
            (owner as LiveTvController).onSearchChanged(data as Channel)
            true
        }
        6 -> {
            (owner as LiveTvController).onFavouriteToggle(data as CategoryWithCount)
            true
        }
        // Asks the user to confirm before exporting. The dialog gets a RecordingActionCallback for
        // this recording with action 0.
        7 -> {
            owner as RecordingsActivity
            data as Recording
            val message = "Save a copy of \"${data.title}\" to your device's public " +
                "Movies/Lumora folder so it is visible to other apps and PCs?"
            ChannelDialogs.showMessageDialog(
                owner,
                "Export to Movies/Lumora",
                message,
                "Export",
                owner.getString(R.string.cancel),
                RecordingActionCallback(owner, data, 0)
            ).show()
            true
        }
        // Toggles the league's follow state, then redraws My Teams so the list matches the new
        // state.
        8 -> {
            owner as SportsHubActivity
            data as SportsLeague
            owner.preferences.toggleFollowLeague(data.id)
            owner.showToast("Stopped following ${data.name}")
            owner.renderMyTeams()
            true
        }
        9 -> {
            owner as SportsHubActivity
            owner.buildChannelPicker(data as SportsEvent)
            true
        }
        // The press is consumed even when no onHoldLeague handler is set.
        10 -> {
            owner as LeagueRail
            owner.onHoldLeague?.invoke(data as String)
            true
        }
        else -> false
    }
}
