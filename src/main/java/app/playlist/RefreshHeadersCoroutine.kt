/*
 * Reloads the sorted active playlists on the IO dispatcher and adds header keys for them. It then
 * clears the cached and pending headers and refreshes the selection. Finally it rebuilds the
 * headers and publishes them, passing onRemount along.
 */
package app.playlist

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.refreshHeadersCoroutine(onRemount: (() -> Unit)?) {
    playlists = withContext(Dispatchers.IO) { loadActivePlaylistsCoroutine() }
    val uiModeManager = getApplication<Application>().getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        getApplication<Application>().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        getApplication<Application>().packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    // This path only adds keys, so keys for playlists that are no longer active are not removed
    // here.
    if (!isTv) {
        playlists.forEach { headerKeys.add("HEADER_PL_${it.id}") }
        customPlaylistStore.loadEntries().forEach { headerKeys.add("CUSTOM_HEADER_${it.id}") }
    } else if (playlists.isNotEmpty()) {
        // Only add the first playlist header if none of the playlists has one yet
        var alreadyHasPlaylist = false
        // On a TV, an existing key for any playlist stops the first one being added. For example,
        // with ids 3 and 7 and HEADER_PL_7 already present, nothing is added.
        for (p in playlists) {
            if (headerKeys.contains("HEADER_PL_${p.id}")) {
                alreadyHasPlaylist = true
                break
            }
        }
        if (!alreadyHasPlaylist) headerKeys.add("HEADER_PL_${playlists[0].id}")
    }
    synchronized(lock) { headerCache.clear() }
    pendingHeaders.clear()
    HomeViewModel.refreshSelection(this)
    rebuildHeaders()
    publishHeaders(onRemount)
}
