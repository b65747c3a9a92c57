/*
 * Packs a server id and an item id into one string id, and extends it with season, episode and an
 * episode item id for episodes. Item ids are base64url-encoded, so their text cannot contain the
 * ':' that separates episode segments. Both decoders strip an addon_series_ or addon_movie_ prefix
 * and return null when the srv_ marker or a required part is missing. decodeEpisodeId parses its
 * first segment with decodeItemId.
 */
package tv.mitalin.iptv.server

import android.util.Base64

/**
 * Codeertijd voor compacte media ids:
 *   item:    srv_{serverId}_{b64url(itemId)}
 *   episode: {item}:{season}:{episode}:{b64url(episodeItemId)}
 */
object ServerIdCodec {

    const val PREFIX = "srv_"

    data class DecodedItemId(val serverId: String, val itemId: String)

    data class DecodedEpisodeId(
        val serverId: String,
        val seriesItemId: String,
        val season: Int,
        val episode: Int,
        val episodeItemId: String,
    )

    /**
     * For serverId "a1" and itemId "x", this yields srv_a1_eA: the single byte 0x78 encodes to
     * unpadded base64url "eA".
     */
    fun encodeItemId(serverId: String, itemId: String): String =
        "$PREFIX${serverId}_${b64Encode(itemId)}"

    fun decodeItemId(encoded: String): DecodedItemId? {
        val raw = encoded.removePrefix("addon_series_").removePrefix("addon_movie_")
        // Uses the text before the first ':', or the whole string if there is none.
        val body = raw.substringBefore(':', raw)
        if (!body.startsWith(PREFIX)) return null
        val tail = body.removePrefix(PREFIX)
        // Splits at the first underscore. The server id therefore must not contain '_', while the
        // encoded part may, because base64url uses '_'.
        val idx = tail.indexOf('_')
        // Rejects a missing underscore (-1), an empty server id (0) and an empty encoded part.
        if (idx <= 0 || idx >= tail.length - 1) return null
        val serverId = tail.substring(0, idx)
        // b64Decode returns its input unchanged when decoding fails, so only a blank result is
        // refused here.
        val itemId = b64Decode(tail.substring(idx + 1)).takeIf { it.isNotBlank() } ?: return null
        return DecodedItemId(serverId = serverId, itemId = itemId)
    }

    fun isServerId(id: String?): Boolean {
        if (id.isNullOrBlank()) return false
        val raw = id.removePrefix("addon_series_").removePrefix("addon_movie_")
        return raw.startsWith(PREFIX)
    }

    fun encodeEpisodeId(
        serverId: String,
        seriesItemId: String,
        season: Int,
        episode: Int,
        episodeItemId: String,
    ): String {
        val parent = encodeItemId(serverId, seriesItemId)
        return "$parent:$season:$episode:${b64Encode(episodeItemId)}"
    }

    fun decodeEpisodeId(encoded: String): DecodedEpisodeId? {
        val raw = encoded.removePrefix("addon_series_").removePrefix("addon_movie_")
        if (!raw.startsWith(PREFIX)) return null
        val parts = raw.split(':')
        // Needs the item, season, episode and episode id segments; any further segments are
        // ignored.
        if (parts.size < 4) return null
        val parent = decodeItemId(parts[0]) ?: return null
        // A non-numeric season or episode falls back to 1 instead of rejecting the id.
        val season = parts[1].toIntOrNull() ?: 1
        val episode = parts[2].toIntOrNull() ?: 1
        val episodeItemId = b64Decode(parts[3])
        return DecodedEpisodeId(
            serverId = parent.serverId,
            seriesItemId = parent.itemId,
            season = season,
            episode = episode,
            episodeItemId = episodeItemId,
        )
    }

    private fun b64Encode(value: String): String =
        Base64.encodeToString(
            value.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )

    private fun b64Decode(value: String): String =
        runCatching {
            String(Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
        }.getOrDefault(value)
}
