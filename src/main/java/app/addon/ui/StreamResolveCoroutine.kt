package app.addon.ui

import android.widget.Toast
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.DirectDebridResolver
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

/** Resolves a debrid stream for [AddonStreamsActivity] and continues with the resolved URL,
 *  or shows an error toast. */
class StreamResolveCoroutine(
    private val activity: AddonStreamsActivity,
    private val stream: AddonStream,
    private val itemId: String, private val itemType: String,
    private val autoPlay: Boolean, private val providerName: String,
) {
    suspend fun run() {
        // A season or episode of zero or less means none and is passed as null; for example,
        // season 0 becomes null and 3 stays 3.
        val S = if (activity.season <= 0) null else activity.season
        val E = if (activity.episode <= 0) null else activity.episode
        val result = DirectDebridResolver.resolve(activity, stream, S, E)
        // The activity may close during resolution, in which case neither playback nor a toast
        // happens.
        if (activity.isFinishing || activity.isDestroyed) return

        // On failure, the error's own message is shown, or a provider-named fallback if it has
        // none.
        result.onSuccess { resolved ->
            // Continue with a copy of the stream that points at the resolved URL.
            val playable = stream.copy(url = resolved.url)
            AddonStreamsActivity.recordOrDownload(activity, playable, itemId, itemType, autoPlay)
        }.onFailure { err ->
            Toast.makeText(activity, err.message ?: "Could not resolve stream via $providerName",
                Toast.LENGTH_LONG).show()
        }
    }
}
