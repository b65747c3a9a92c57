/*
 * Loads the library list on the IO dispatcher, stores it on the activity and reapplies its filters
 * without resetting them. If a selection is held or a restore is pending, it then restores focus.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

internal class AddonLibraryListLoader(private val host: AddonLibraryActivity) {

    suspend fun load() {
        // Only the loader call runs on the IO dispatcher. The assignment and the later calls run
        // after the coroutine resumes on the caller's dispatcher.
        host.cached = withContext(Dispatchers.IO) { AddonLibraryLoader(host).load() }
        host.applyFilters(reset = false)
        if (host.selectionHeld || host.pendingRestore) {
            // Focus is only restored on TV-style devices
            val t = host.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // The UI mode is checked first. The leanback and television features are checked when
            // the service is missing or reports another mode.
            if (t != null && t.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) host.restoreFocus()
            else { val pm = host.packageManager; if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) host.restoreFocus() }
        }
    }
}
