/*
 * Resolves a debrid link for the chosen stream, then plays the result with the stream's other
 * fields kept. On failure it restores the provider list if needed and shows a toast.
 */
package app.addon.ui

import android.widget.Toast
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.DirectDebridResolver
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

/**
 * Resolves a selected debrid link before handing playback back to the
 * activity. On failure the provider list is shown again and the error is toasted.
 */
suspend fun StreamResolveTask(
    activity: AddonStreamsActivity,
    stream: AddonStream,
    isPrefetched: Boolean,
    addonName: String
) {
    // Season 0 becomes null, so the resolver gets no season for movies.
    val season = activity.season.takeIf { it > 0 }
    val episode = activity.episode.takeIf { it > 0 }

    val result = DirectDebridResolver.resolve(activity, stream, season, episode)

    // The resolve suspends, so the activity may be gone by the time it returns.
    if (activity.isFinishing || activity.isDestroyed) {
        return
    }

    if (result.isSuccess) {
        val resolved = result.getOrThrow()
        activity.playStream(stream.copy(url = resolved.url), isPrefetched)
    }

    result.exceptionOrNull()?.let { error ->
        activity.hideVodLoading()
        // Rebuilds the providers only if they are hidden. Blank names are dropped, so two streams
        // both named "X" give one item.
        if (!activity.streamsShown && activity.streams.isNotEmpty()) {
            activity.showProviders(
                activity.streams.mapNotNull { it.addonName?.takeIf { n -> !n.isBlank() } }.distinct().map { ProviderItem(it) }
            )
        }
        Toast.makeText(
            activity,
            error.message ?: "Could not resolve stream via $addonName",
            Toast.LENGTH_LONG
        ).show()
    }
}
