/*
 * A single View.OnClickListener whose action is chosen by kind; owner and captured are cast to the
 * types that kind expects, and index goes to handlers or sets focus and position. Kinds 0 and 1
 * run an OptionsDialog item handler, 2 and 3 change the SearchActivity filter or playlist and
 * rerun the search, and 4 runs an int handler and then dismisses a referenced dialog. Kind 5
 * drives a SportsRailView, and any other kind opens a VodGridAdapter item. Passing the wrong owner
 * or captured for a kind throws ClassCastException at click time, not at construction.
 */
package app.ui

import android.view.View
import android.widget.TextView
import app.search.SearchFilter
import app.settings.DialogController
import app.sports.hub.SportsRailView
import app.vod.PosterViewHolder
import app.vod.VodGridAdapter
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.search.SearchActivity

class ClickListener(
    private val owner: Any?,
    private val index: Int,
    private val captured: Any?,
    private val kind: Int
) : View.OnClickListener {

    /**
     * Gives kind 1, with the pair as captured; the pair's second value is the handler.
     */
    constructor(value: Pair<*, *>, dialog: OptionsDialog, index: Int) : this(dialog, index, value, 1)

    constructor(
        handler: (Int) -> Unit,
        index: Int,
        dialogRef: Ref.ObjectRef<DialogController?>
    ) : this(handler, index, dialogRef, 4)

    /**
     * Takes captured before index and passes both to the primary constructor in its order.
     */
    constructor(owner: Any?, captured: Any?, index: Int, kind: Int) : this(owner, index, captured, kind)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val dialog = owner as OptionsDialog
                val options = captured as AlertDialogBuilder
                // The dialog is dismissed before the handler runs; a null handler just dismisses.
                dialog.dismiss()
                val handler =
                    options.handler as ((OptionsDialog, Int) -> Unit)?
                handler?.invoke(dialog, index)
            }

            1 -> {
                val pair = captured as Pair<*, *>
                val dialog = owner as OptionsDialog
                val handler = pair.second as ((OptionsDialog, Int) -> Unit)?
                handler?.invoke(dialog, index)
                // Unlike kind 0, the handler runs while the dialog is still showing.
                dialog.dismiss()
            }

            2 -> {
                val activity = owner as SearchActivity
                val filter = captured as SearchFilter
                // Clicking the filter that is already active does nothing: no recount and no
                // search.
                if (activity.currentFilter != filter) {
                    activity.currentFilter = filter
                    activity.categoryFocusIndex = index
                    activity.refreshFilterCounts()
                    // Any queued delayed search is removed, so that only the search started on the
                    // next line runs for this change.
                    activity.pendingSearch?.let(activity.mainHandler::removeCallbacks)
                    activity.performSearch(activity.searchInput.text?.toString().orEmpty())
                }
            }

            3 -> {
                val activity = owner as SearchActivity
                val playlistId = captured as Long?
                if (activity.activePlaylistId != playlistId) {
                    activity.activePlaylistId = playlistId
                    activity.playlistFocusIndex = index
                    // Every chip is restyled. A chip whose tag is not a Long compares as null, so
                    // it shows as active when activePlaylistId is null.
                    activity.playlistChipRow?.let { container ->
                        for (i in 0 until container.childCount) {
                            val child = container.getChildAt(i)
                            val chip = child as? TextView

                            if (chip != null) {
                                val chipId = chip.getTag() as? Long
                                activity.updateChipStyle(
                                    chip,
                                    activity.activePlaylistId == chipId,
                                    chip.hasFocus()
                                )
                            }
                        }
                    }
                    activity.pendingSearch?.let(activity.mainHandler::removeCallbacks)
                    activity.performSearch(activity.searchInput.text?.toString().orEmpty())
                }
            }

            4 -> {
                val handler = owner as (Int) -> Unit
                val dialogRef = captured as Ref.ObjectRef<DialogController?>
                handler.invoke(index)
                // The handler runs first; if the reference holds no controller, nothing is
                // dismissed.
                dialogRef.element?.dismissDialog()
            }

            5 -> {
                val callback = owner as SportsRailView
                val body = captured as () -> Unit
                // iconMapper may be null, but body runs in either case.
                callback.iconMapper?.invoke(index)
                body.invoke()
            }

            else -> {
                val viewHolder = owner as PosterViewHolder
                val adapter = captured as VodGridAdapter
                (viewHolder.bindingAdapterPosition.takeIf { it != -1 } ?: index).let { position ->
                    adapter.items.getOrNull(position)?.let { item ->
                        adapter.onItemClick(item)
                    }
                }
            }
        }
    }
}
