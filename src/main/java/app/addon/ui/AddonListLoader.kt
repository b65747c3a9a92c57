package app.addon.ui

import android.net.Uri
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

/**
 * Fills the add-on manager's list with the installed add-ons (in their order) and puts focus on
 * the [focusViewId] control of the row of [selectedId], or of row [index]; with neither, the
 * install button keeps focus.
 */
class AddonListLoader(
    private val activity: AddonManagerActivity,
    private val selectedId: String? = null,
    private val index: Int = -1,
    private val focusViewId: Int = View.NO_ID,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val addons = withContext(Dispatchers.IO) { activity.repository.installedAddons(true) }
        if (activity.isFinishing || activity.isDestroyed) return
        val rows = addons.mapIndexed { i, addon ->
            AddonRow(
                url = addon.url,
                name = addon.displayName,
                host = runCatching { Uri.parse(addon.url).host }.getOrNull(),
                reachable = addon.reachable,
                enabled = addon.enabled,
                canMoveUp = i > 0,
                canMoveDown = i < addons.lastIndex,
            )
        }
        val adapter = activity.adapter ?: return
        adapter.dataSource = rows
        adapter.notifyDataSetChanged()
        activity.textEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        activity.recyclerList.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        val target = selectedId?.let { id -> rows.indexOfFirst { it.url.equals(id, ignoreCase = true) } }
            ?.takeIf { it >= 0 }
            ?: index.coerceAtMost(rows.lastIndex)
        if (target < 0) return
        activity.recyclerList.scrollToPosition(target)
        activity.recyclerList.post {
            val row = activity.recyclerList.findViewHolderForAdapterPosition(target)?.itemView ?: return@post
            (row.findViewById<View>(focusViewId)?.takeIf { it.isFocusable } ?: row).requestFocus()
        }
    }
}
