/*
 * Reduces a bare video id or an https YouTube link to a checked 11-character id, then builds a
 * watch URL and an Android view intent from it. videoId is the only validation step; watchUrl and
 * appIntent depend on it succeeding.
 */
package tv.mitalin.iptv.data.sports

import java.net.URI
import java.util.Locale

object SportsYouTube {
    fun videoId(value: String): String? {
        val clean = value.trim()
        if (clean.matches(Regex("[A-Za-z0-9_-]{11}"))) return clean

        val uri = runCatching { URI(clean) }.getOrNull() ?: return null
        // Links that are not https, or that carry user info or an explicit port, are rejected
        // before the host is read.
        if (uri.scheme != "https" || uri.userInfo != null || uri.port != -1) return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val id = when (host) {
            "youtu.be" -> uri.path.trimStart('/').takeIf { !it.contains('/') }
            "youtube.com", "www.youtube.com", "m.youtube.com",
            "youtube-nocookie.com", "www.youtube-nocookie.com" -> when {
                // Takes the first "v=" parameter from the raw query, so "feature=x&v=ID" yields
                // "ID".
                uri.path == "/watch" -> uri.rawQuery.orEmpty().split('&')
                    .firstOrNull { it.startsWith("v=") }?.substring(2)
                // For "/embed/ID", splitting gives ["", "embed", "ID"], so index 2 is the id.
                uri.path.startsWith("/embed/") || uri.path.startsWith("/shorts/") || uri.path.startsWith("/live/") ->
                    uri.path.split('/').getOrNull(2)
                else -> null
            }
            else -> null
        }
        // Every extracted id must still pass the same 11-character pattern.
        return id?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{11}")) }
    }

    /**
     * Throws IllegalArgumentException when videoId returns null.
     */
    fun watchUrl(value: String): String = "https://www.youtube.com/watch?v=" + requireNotNull(videoId(value))

    /** Opens the clip in the YouTube app, or the browser where there is none. */
    fun appIntent(value: String): android.content.Intent =
        android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(watchUrl(value)))
}
