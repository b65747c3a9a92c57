/*
 * Adds an EPG source on the IO dispatcher, then on success starts an EPG sync and reopens the EPG
 * library; any failure shows its message in the given text view.
 */
package app.settings

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal suspend fun SettingsHubActivity.addEpgSource(target: TextView, url: String, name: String?) {
        val result = kotlinx.coroutines.withContext(Dispatchers.IO) {
            // The registry checks the entry; a refused name or URL comes back as the failure.
            runCatching {
                // A null or blank name falls back to the host label taken from the URL.
                EpgSourceRegistry.get(this@addEpgSource).addOrUpdateSource(name?.takeIf { it.isNotBlank() } ?: PlaylistEntity.hostLabel(url), url)
            }
        }
        result.fold(
            onSuccess = {
                startEpgSync(false)
                showEpgLibrary("epglib:add")
            },
            onFailure = { target.text = it.message ?: "Could not add source." },
        )
    }
