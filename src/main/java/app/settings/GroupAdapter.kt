/*
 * The rows are not held by the adapter but read from the shared cacheEntry ref on every count and
 * bind, so whoever replaces cacheEntry.element must also notify the adapter. The remaining refs
 * and the tag set are only passed through to the listeners created on each bind.
 */
package app.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.cast.ClickDispatcher
import app.ui.PxConverter
import app.ui.ViewActionListener
import kotlin.jvm.internal.Ref

// Adapter for the picker rows. Group rows show an "Open" badge and get their own
// click and long-click handlers; other rows only get a click handler.

internal class GroupAdapter(
    private val cacheEntry: Ref.ObjectRef<*>,
    private val context: Context,
    private val repo: PxConverter,
    private val width: Int,
    private val height: Int,
    private val mailbox: Ref.ObjectRef<*>,
    private val tick: Ref.BooleanRef,
    private val opener: Ref.ObjectRef<*>,
    private val ticker: RecyclerView,
    private val refHolder: Ref.ObjectRef<*>,
    private val filter: Ref.ObjectRef<*>,
    private val selectedTags: LinkedHashSet<*>,
) : RecyclerView.Adapter<SourceRowViewHolder2>() {

    /**
     * The ref's element must be a List; any other value throws ClassCastException here and in
     * onBindViewHolder.
     */
    override fun getItemCount(): Int = (cacheEntry.element as List<*>).size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceRowViewHolder2 {
        val root = LinearLayout(context)
        // Each holder gets a new, empty LinearLayout as its root, together with the converter and
        // the fixed sizes.
        return SourceRowViewHolder2(context, repo = repo, width = width, height = height, root = root)
    }

    override fun onBindViewHolder(holder: SourceRowViewHolder2, position: Int) {
        val h = holder
        val pr = (cacheEntry.element as List<*>)[position] as PickerRow
        h.nameView.text = pr.title
        h.detailView.text = pr.subtitle
        h.checkBox.apply {
            isChecked = pr.checked
            // Rows already in the group still show their checked state, but the box cannot be
            // toggled.
            isEnabled = !pr.alreadyInGroup
        }
        // For example, a row already in the group is drawn at 55% opacity, and any other row at
        // full opacity.
        val alpha = if (pr.alreadyInGroup) 0.55f else 1f
        h.root.alpha = alpha
        val rootView = h.root
        // Holders are recycled, so both branches set the click listener, the badge visibility and
        // the long-click listener; leaving one out would carry a group row's badge or handlers
        // over to a reused plain row.
        if (pr.isGroupRow) {
            // Group-row clicks get the mailbox, tick, opener and ticker refs along with the row.
            rootView.setOnClickListener(
                ViewActionListener(mailbox, pr, tick, opener, ticker, 9)
            )
            h.badgeView.apply {
                visibility = View.VISIBLE
                text = "Open \u203a"
            }
            rootView.setOnLongClickListener(
                ChannelLongClickListener(refHolder, pr, opener, filter, selectedTags)
            )
        } else {
            // Plain-row clicks go through ClickDispatcher with the shared selected-tag set.
            rootView.setOnClickListener(
                ClickDispatcher(pr, selectedTags, opener, 22)
            )
            h.badgeView.visibility = View.GONE
            // Clearing the long-click listener removes the one a previous group row may have left
            // on this view.
            rootView.setOnLongClickListener(null)
        }
    }
}
