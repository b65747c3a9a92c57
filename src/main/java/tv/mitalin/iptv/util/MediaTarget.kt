package tv.mitalin.iptv.util

/** A playlist URL with its parsed playlist; [audio] is a separate audio target, if any. */
data class MediaTarget(val url: String, val playlist: HlsPlaylist, val audio: MediaTarget?)
