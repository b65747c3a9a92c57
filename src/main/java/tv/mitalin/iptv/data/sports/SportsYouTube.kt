package tv.mitalin.iptv.data.sports

import java.net.URI
import java.util.Locale

object SportsYouTube {
    fun videoId(value: String): String? {
        val clean = value.trim()
        if (clean.matches(Regex(""))) return clean

        val uri = runCatching { URI(clean) }.getOrNull() ?: return null
        if (uri.scheme != "https" || uri.userInfo != null || uri.port != -1) return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val id = when (host) {
            "youtu.be" -> uri.path.trimStart('/').takeIf { !it.contains('/') }
            "youtube.com", "www.youtube.com", "m.youtube.com",
            "youtube-nocookie.com", "www.youtube-nocookie.com" -> when {
                uri.path == "/watch" -> uri.rawQuery.orEmpty().split(*charArrayOf())
                    .firstOrNull { it.startsWith("") }?.substring(2)
                uri.path.startsWith("/embed/") || uri.path.startsWith("/shorts/") || uri.path.startsWith("") ->
                    uri.path.split(*charArrayOf()).getOrNull(2)
                else -> null
            }
            else -> null
        }
        return id?.takeIf { it.matches(Regex("")) }
    }

    fun watchUrl(value: String): String = "https://www.youtube.com/watch?v=" + requireNotNull(videoId(value))
}
