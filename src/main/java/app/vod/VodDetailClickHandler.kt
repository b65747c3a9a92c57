/*
 * Handles clicks on the VOD detail screen by the action code given at construction: 0 starts
 * playback, 1 toggles library membership, 2 toggles watched, and any other value opens a trailer.
 * The library toggle runs its database work on the IO dispatcher inside the activity's lifecycle
 * scope.
 */
package app.vod

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.vod.VodDetailActivity

class VodDetailClickHandler(
    private val activity: VodDetailActivity,
    private val action: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                activity.startPlayback(false)
            }
            1 -> {
                // Nothing happens unless both a current stream and a playlist are set.
                activity.currentStream?.let { movie ->
                    activity.playlist?.let { playlist ->
                        val db = AppDatabase.getInstance(activity)
                        // Example: playlist 3 and vodId 981 give vod_movie_3_981; removeFromLists
                        // also receives vod_981.
                        val contentId = "vod_movie_${playlist.id}_${movie.vodId}"
                        activity.lifecycleScope.launch {
                            // Adds the movie to the library, or removes it when it is there.
                            if (activity.inLibrary) {
                                withContext(Dispatchers.IO) { removeFromLists(db, contentId, "vod_${movie.vodId}", activity) }
                            } else {
                                val profile = ProfileRepository(activity).getActiveProfile()
                                withContext(Dispatchers.IO) { activity.addToLibrary(movie, db, profile, playlist) }
                            }
                            // The flag flips only after the IO work returns; if that work throws,
                            // the flag and the button stay unchanged.
                            activity.inLibrary = !activity.inLibrary
                            activity.updateLibraryButton()
                        }
                    }
                }
            }
            2 -> {
                activity.toggleWatched()
            }
            else -> {
                val trailerUrl = activity.detail?.youtubeTrailer?.takeIf { it.isNotBlank() }
                val title = activity.detail?.name ?: activity.currentStream?.name.orEmpty()
                // A trailer value starting with http is used as it is, any other non-blank value
                // is treated as a YouTube video id, and with no trailer a YouTube search for the
                // title plus "trailer" is built.
                val fallbackUrl = trailerUrl?.takeIf { it.startsWith("http") }
                    ?: trailerUrl?.let { "https://www.youtube.com/watch?v=$it" }
                    ?: "https://www.youtube.com/results?search_query=${Uri.encode("$title trailer")}"
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                } catch (e: ActivityNotFoundException) {
                    // Reached when no app can handle the view intent.
                    Toast.makeText(activity, R.string.no_player_app, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
