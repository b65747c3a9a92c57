package app.addon.ui

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

/**
 * Reloads the installed addons on the IO dispatcher, refreshes the adapter,
 * then scrolls to the requested row and posts the focus runnable.
 */
suspend fun RowUpdateCallback(
    activity: AddonManagerActivity,
    lastInstalledUrl: String?,
    lastInstalledIndex: Int,
    escScrollTarget: Int
) {
    // Runs to completion before the load below, so the loaded list reflects whatever the installer
    // added.
    withContext(Dispatchers.IO) { DefaultAddonInstaller(activity)(this) }
    val addons = withContext(Dispatchers.IO) { InstalledAddonsLoader(activity)() }

    // Both loads may outlast the screen; a finishing activity's views are left untouched.
    if (activity.isFinishing) return

    val rows = addons.mapIndexed { index, addon ->
        // Without a manifest there is no subtitle; a missing or blank description falls back to the host.
        val subtitle = addon.manifest?.let { manifest ->
            manifest.description
                ?.takeIf { description -> !description.isBlank() }
                ?: addon.url.substringAfter("//").substringBefore('/')
        }
        // The last two flags tell whether the row has a neighbour above and below.
        AddonRow(
            addon.url,
            addon.displayName,
            subtitle,
            addon.reachable,
            addon.enabled,
            index > 0,
            index < addons.lastIndex
        )
    }

    val adapter = activity.adapter ?: return
    adapter.dataSource = rows
    adapter.notifyDataSetChanged()
    activity.textEmpty.setVisibility(if (rows.isEmpty()) View.VISIBLE else View.GONE)
    activity.recyclerList.setVisibility(if (rows.isNotEmpty()) View.VISIBLE else View.GONE)

    if (rows.isEmpty()) return
    // With no URL and no valid index there is no row to scroll to or focus.
    if (lastInstalledUrl == null && lastInstalledIndex < 0) return

    // A case-insensitive URL match wins. Otherwise the index is clamped, e.g. index 7 with 3 rows
    // gives 2, and -1 gives 0.
    val targetIndex = lastInstalledUrl
        ?.let { url -> rows.indexOfFirst { row -> row.url.equals(url, ignoreCase = true) } }
        ?.takeIf { index -> index >= 0 }
        ?: lastInstalledIndex.coerceIn(0, rows.lastIndex)

    if (targetIndex !in rows.indices) return

    activity.recyclerList.scrollToPosition(targetIndex)
    // Posted so focus is requested after the work already queued, including the scroll.
    activity.recyclerList.post(RowFocusRunnable(targetIndex, escScrollTarget, 0, activity))
}
