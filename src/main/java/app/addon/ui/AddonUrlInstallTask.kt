/*
 * Installs an addon from a URL on the IO dispatcher, then shows a toast. Only on success does it
 * reload the addon list and show a status.
 */
package app.addon.ui

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

/** Body of the URL-entry install coroutine. */
internal suspend fun AddonManagerActivity.installAddonFromUrl(url: String) {
    val manifest = withContext(Dispatchers.IO) { installAddonTask(url) }
    if (isFinishing) return
    if (manifest != null) {
        Toast.makeText(this, getString(R.string.addon_install_success, manifest.name), Toast.LENGTH_LONG).show()
        refreshAddons()
        // Falls back to the raw URL when canonicalizeUrl returns null.
        showStatus(store.canonicalizeUrl(url) ?: url)
    } else {
        Toast.makeText(this, R.string.addon_install_failed, Toast.LENGTH_LONG).show()
    }
}
