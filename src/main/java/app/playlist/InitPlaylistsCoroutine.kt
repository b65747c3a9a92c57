/*
 * Loads the active playlists at startup and sorts them. When neither the database nor the custom
 * store holds any playlist, it first seeds one from the saved account credentials. It then picks
 * header keys depending on whether the device looks like a TV, rebuilds the headers and publishes
 * them. Unless the memory saver preference is on, it starts a MemorySaverSweep on the IO
 * dispatcher. The loading flag is set for the whole run.
 */
package app.playlist

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun HomeViewModel.initPlaylistsCoroutine() {
    loading.value = true
    var active = profileRepository.getLivePlaylists(database.playlistDao().getActivePlaylists())
    // With no playlists at all, seed one from the stored credentials
    if (active.isEmpty() && database.playlistDao().getActivePlaylists().isEmpty() && customPlaylistStore.loadEntries().isEmpty()) {
        val stored = credentialsStore.loadAccount()
        if (stored != null && stored.serverUrl.isNotEmpty()) {
            var seeded = PlaylistEntity(
                label = PlaylistEntity.hostLabel(stored.serverUrl),
                serverUrl = stored.serverUrl,
                username = stored.username,
                password = stored.password,
                isActive = true,
                type = stored.type,
                epgUrl = stored.epgUrl,
            )
            // The password is passed through SecureStringStore.encrypt before the insert, so the
            // row is written with the encrypted value, not the loaded one.
            seeded = seeded.copy(password = SecureStringStore.encrypt(getApplication<Application>(), seeded.password))
            database.playlistDao().insert(seeded)
            // The list is read again after the insert so the seeded row goes through
            // getLivePlaylists like any other playlist.
            active = profileRepository.getLivePlaylists(database.playlistDao().getActivePlaylists())
        }
    }
    playlists = playlistSettings.sortPlaylists(active)
    if (playlists.isNotEmpty()) {
        val uiModeManager = getApplication<Application>().getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The device counts as a TV if the UI mode reports television or the leanback or
        // television system feature is present.
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            getApplication<Application>().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            getApplication<Application>().packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (!isTv) {
            playlists.forEach { headerKeys.add("HEADER_PL_${it.id}") }
            customPlaylistStore.loadEntries().forEach { headerKeys.add("CUSTOM_HEADER_${it.id}") }
        } else {
            // On a TV only the first sorted playlist gets a header key, and custom entries get
            // none.
            headerKeys.add("HEADER_PL_${playlists[0].id}")
        }
    }
    rebuildHeaders()
    headerChanged.postValue(headerState)
    publishHeaders(null)
    if (playlists.isNotEmpty() &&
        !getApplication<Application>().getSharedPreferences("memory_saver", Application.MODE_PRIVATE).getBoolean("memory_saver_enabled", false)
    ) {
        viewModelScope.launch(Dispatchers.IO) { MemorySaverSweep(this@initPlaylistsCoroutine) }
    }
    loading.value = false
}
