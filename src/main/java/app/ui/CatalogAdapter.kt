/*
 * Binds a list of CatalogItem rows into CatalogViewHolder views, in one of two modes fixed per
 * adapter. Selection, pending-move state and the adapter reference for move results live in shared
 * Ref holders. The adapter passes these, with the hint and target views, to every listener it
 * attaches, so clicks, D-pad keys and move buttons all update the same state. Each bind recomputes
 * text, colors and listeners from items and the current position.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kotlin.SupportUtils
import androidx.core.graphics.ColorUtils
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.CatalogOrderMerger
import tv.mitalin.iptv.util.DisplayHelper

/** Catalog rows: in reorder mode rows take focus, clicks and keys; otherwise each row gets up/down buttons. */
class CatalogAdapter(
    val items: ArrayList<CatalogItem>,
    val activity: Context,
    val dp: PxConverter,
    val reorderMode: Boolean,
    val font: Typeface?,
    val compact: Boolean,
    val theme: PaletteColors,
    val selectedKey: Ref.ObjectRef<String?>,
    val moveResultPending: Ref.BooleanRef,
    val moveResultKey: Ref.ObjectRef<RecyclerView.Adapter<*>>,
    val hintView: TextView,
    val targetView: TextView,
    val organizeView: TextView,
    val recyclerView: RecyclerView,
) : RecyclerView.Adapter<CatalogViewHolder>() {
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CatalogViewHolder {
        return CatalogViewHolder(activity, dp, reorderMode, font, compact, theme, row = LinearLayout(activity))
    }

    override fun onBindViewHolder(holder: CatalogViewHolder, position: Int) {
        val item = items[position]
        // The selected key is compared in normalized form, so selectedKey must hold a key that
        // already went through normalizeCatalogKey.
        val itemKey = CatalogOrderMerger.normalizeCatalogKey(item.key)
        // Outside reorder mode no row is ever shown as selected, whatever selectedKey holds.
        val isSelected = reorderMode && selectedKey.element == itemKey
        val t = theme
        // Numbers are one-based: position 0 shows 1, and the selected row shows an arrow instead.
        holder.numberView.text = if (isSelected) "↕" else "${position + 1}"
        holder.numberView.setTextColor(if (isSelected) t.accent else t.mutedText)
        holder.titleView.text = item.title
        // Hidden items are dimmed rather than removed, so they keep their place in the order.
        val rowAlpha = if (item.visible) 1f else 0.45f
        holder.titleView.alpha = rowAlpha
        if (item.sourceLabel.isBlank()) {
            holder.metaView.visibility = View.GONE
        } else {
            holder.metaView.text = item.sourceLabel
            holder.metaView.visibility = View.VISIBLE
            holder.metaView.alpha = if (item.visible) 0.9f else 0.45f
        }
        // Compact layout drops the badge even when one is set.
        if (item.badge.isBlank() || compact) {
            holder.badgeView.visibility = View.GONE
        } else {
            holder.badgeView.text = item.badge
            holder.badgeView.visibility = View.VISIBLE
            holder.badgeView.alpha = if (item.visible) 1f else 0.45f
        }
        // Visibility toggle
        holder.actionButton.visibility = View.VISIBLE
        if (item.visible) {
            holder.actionButton.text = if (reorderMode) "◀ Shown ▶" else "Shown"
            holder.actionButton.setTextColor(t.accent)
            // The accent is drawn at alpha 26 of 255 (about 10%) for the fill and 95 (about 37%)
            // for the outline.
            holder.actionButton.background = SupportUtils.createRoundedDrawable(dp, ColorUtils.setAlphaComponent(t.accent, 26), 999, ColorUtils.setAlphaComponent(t.accent, 95), 1)
        } else {
            holder.actionButton.text = if (reorderMode) "◀ Hidden ▶" else "Hidden"
            holder.actionButton.setTextColor(t.mutedText)
            holder.actionButton.background = SupportUtils.createRoundedDrawable(dp, Color.parseColor("#14FFFFFF"), 999, Color.parseColor("#2AFFFFFF"), 1)
        }
        // A new listener is attached on every bind, so the one that runs holds this holder and the
        // shared refs.
        holder.actionButton.setOnClickListener(
            ItemClickListener(holder, items, moveResultPending, moveResultKey, hintView, selectedKey, targetView, t, reorderMode)
        )
        if (isSelected) {
            holder.row.background = SupportUtils.createRoundedDrawable(dp, t.cellActiveBg, 10, t.accent, 2)
        } else {
            holder.row.setBackgroundResource(R.drawable.cell_bg_locked)
        }
        // Only in reorder mode does the row itself take clicks and D-pad keys; the holder makes it
        // focusable and clickable only then.
        if (reorderMode) {
            holder.row.setOnClickListener(
                ItemClickListener(holder, items, selectedKey, this, hintView, targetView, t, moveResultPending, reorderMode)
            )
            holder.row.setOnKeyListener(CatalogRowKeyListener(holder, items, selectedKey, organizeView, moveResultPending, moveResultKey, recyclerView, hintView, targetView, t, reorderMode))
        } else {
            DisplayHelper.disableTouchFocusRecursive(holder.row)
            // Up/down move buttons
            holder.upButton.isEnabled = position > 0
            // With 5 items, position 0 disables up and position 4 (lastIndex) disables down;
            // disabled buttons fade to 0.28 alpha.
            holder.upButton.alpha = if (position > 0) 1f else 0.28f
            holder.downButton.isEnabled = position < items.lastIndex
            holder.downButton.alpha = if (position < items.lastIndex) 1f else 0.28f
            // Both buttons share one listener class; the last argument 0 means up and any other
            // value means down.
            holder.upButton.setOnClickListener(
                CatalogMoveClickListener(holder, items, moveResultPending, moveResultKey, recyclerView, hintView, selectedKey, targetView, t, reorderMode, 0)
            )
            holder.downButton.setOnClickListener(
                CatalogMoveClickListener(holder, items, moveResultPending, moveResultKey, recyclerView, hintView, selectedKey, targetView, t, reorderMode, 1)
            )
        }
    }
}
