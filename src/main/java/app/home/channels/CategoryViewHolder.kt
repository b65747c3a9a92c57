/*
 * A RecyclerView holder for one category row. It finds the title TextView once and attaches focus,
 * click, key and long-click listeners, each given this holder and the owning adapter, so those
 * listeners can read the holder's fields. The bound* fields record values applied to the row and
 * start as -1 or null before anything is recorded.
 */
package app.home.channels

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.ItemLongClickListener
import app.addon.ui.RemoteKeyListener
import app.cast.ClickHandler
import app.remote.FocusChangeDispatcher
import app.ui.ChannelKind
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Category

class CategoryViewHolder(adapter: CategoryAdapter, view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Set to -1 in init, like boundZoomLevel, before any value is recorded.
     */
    @JvmField
    var boundBackgroundVersion: Int

    @JvmField
    var category: Category? = null

    @JvmField
    var boundZoomLevel: Float

    @JvmField
    val titleView: TextView

    @JvmField
    var boundFocused: Boolean? = null

    @JvmField
    var boundSelected: Boolean? = null

    @JvmField
    var boundLocked: Boolean? = null

    @JvmField
    var boundHolderFocused: Boolean? = null

    @JvmField
    var boundIcon: String? = null

    @JvmField
    var boundItemSelected: Boolean? = null

    @JvmField
    var boundBroadcastStyle: Boolean? = null

    @JvmField
    var boundBackgroundStyle: ChannelKind? = null

    init {
        this.boundZoomLevel = -1.0f
        this.boundBackgroundVersion = -1
        // Looked up once here, so later binds reuse it without searching the view tree again.
        titleView = view.findViewById<TextView>(R.id.category_title)

        view.setOnFocusChangeListener(FocusChangeDispatcher(this, 3, adapter))

        view.setOnClickListener(ClickHandler(this, 17, adapter))

        view.setOnKeyListener(RemoteKeyListener(this, 7, adapter))

        view.setOnLongClickListener(ItemLongClickListener(this, 4, adapter))
    }
}
