package tv.mitalin.iptv.addon

import android.content.Context
import java.util.Locale

/** Content id for addon-sourced items. */
internal fun addonContentId(type: String, id: String) = "addon_${type}_${id}"

/** True when the stream carries a non-blank URL that can be played directly. */
val AddonStream.isDirectlyPlayable: Boolean
    get() = !url.isNullOrBlank()

/** True when the stream has no URL but carries an info hash or a magnet external URL. */
val AddonStream.isTorrentOnly: Boolean
    get() = url.isNullOrBlank() &&
        (infoHash.orEmpty().isNotBlank() || externalUrl?.startsWith("magnet:", true) == true)

/** True when the stream is directly playable, or torrent-only with an active debrid provider. */
fun AddonStream.isPlayableWithDebrid(context: Context): Boolean {
    if (isDirectlyPlayable) return true
    if (!isTorrentOnly) return false
    // The provider is checked only for torrent-only streams, and a new DebridStore is built on
    // each call.
    return DebridStore(context).hasActiveProvider()
}

/** Short token naming which source field the stream carries. */
fun AddonStream.shape(): String = when {
    // The first match wins, so a URL hides every other field and a magnet link comes before a
    // hash.
    !url.isNullOrBlank()                   -> "url"
    externalUrl?.startsWith("magnet:", true) == true -> "magnet"
    !infoHash.isNullOrBlank()              -> "hash"
    !externalUrl.isNullOrBlank()           -> "external"
    !ytId.isNullOrBlank()                  -> "youtube"
    else                                   -> "unknown"
}

/** True for `type` values that denote episodic content. */
fun isSeriesType(type: String?): Boolean =
    type?.lowercase(Locale.ROOT) in setOf("series", "tv", "anime")

/** The series id of an episode id, in the receiver form the home screen calls it by. */
fun String.stripSeriesEpisodeSuffix(movieSeriesId: Boolean = true): String =
    stripSeriesEpisodeSuffix(this, movieSeriesId)
