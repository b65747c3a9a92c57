package tv.mitalin.iptv.addon

import java.net.URLEncoder

/**
 * Fills a custom poster URL template.
 *
 * Tokens substituted: `{id}`/`{imdbId}` (item IMDb id), `{type}`, `{name}` (URL-encoded).
 * A used token without a value, or a result not starting with `http`, returns `null`.
 */
object CustomPosterResolver {

    fun resolve(
        template: String?,
        imdbId: String?,
        type: String?,
        itemName: String?,
    ): String? {
        if (template.isNullOrBlank()) return null
        val id = imdbId?.takeIf { it.isNotBlank() }

        var resolved = template
        // A value is required only when its token appears in the template.
        if (resolved.contains("{id}") || resolved.contains("{imdbId}")) {
            if (id == null) return null
            resolved = resolved.replace("{imdbId}", id).replace("{id}", id)
        }
        if (resolved.contains("{type}")) {
            val t = type?.takeIf { it.isNotBlank() } ?: return null
            resolved = resolved.replace("{type}", t)
        }
        if (resolved.contains("{name}")) {
            val name = itemName?.takeIf { it.isNotBlank() } ?: return null
            // Only the name is encoded, as form encoding where a space becomes "+". The id and
            // type are inserted raw.
            resolved = resolved.replace("{name}", URLEncoder.encode(name, "UTF-8"))
        }
        // Case-sensitive, so "https" passes but "HTTP" does not.
        return resolved.takeIf { it.startsWith("http") }
    }
}
