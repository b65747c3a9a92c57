/*
 * Opens the channel organiser by loading the live playlists off the main thread, choosing one, and
 * passing it to loadCatalogue. Failures show in the status text.
 */
package app.organiser

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

internal suspend fun ChannelOrganiserActivity.openOrganiser() {
        try {
            val organiserViewModel = catalogueLazy.value
            playlists = withContext(Dispatchers.IO) {
                ActiveLivePlaylistLoader(organiserViewModel).load()
            }
            // The active playlist is only a fallback when the intent names none
            val defaultId = getSharedPreferences(
                "active_playlist_store",
                Context.MODE_PRIVATE
            ).takeIf { it.contains("active_playlist_id") }?.getLong(
                "active_playlist_id",
                -1L
            )?.takeIf { it > 0L }
            // Choice order is the intent extra, then the stored active id (used only when present
            // and positive), then the first playlist. For example, no extra and a stored 0 give
            // -1, so the first playlist is used.
            val selectedId = intent.getLongExtra("organiser_playlist", defaultId ?: -1L)
            val playlist = playlists.firstOrNull { it.id == selectedId } ?: playlists.firstOrNull()
            if (playlist == null) {
                status.text = "No available playlists. Add or enable a playlist in Settings."
                return
            }
            loadCatalogue(playlist)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            status.text = "Could not open the local catalogue. Please try again."
        }
    }
