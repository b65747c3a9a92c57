package tv.mitalin.iptv.data

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

/**
 * Builds the archive (catch-up) URL of [programme] on [channel], playing until [endUnix].
 *
 * - Xtream panels (type 0): `$base/timeshift/$user/$pass/$minutes/$yyyy-MM-dd:HH-mm/$streamId.ts`,
 *   the start in the panel's local time.
 * - M3U channels with a catch-up source: its placeholders are filled ({utc}, {utcend}, {lutc},
 *   {duration}, {Y}-{m}-{d}:{H}-{M}-{S} and their ${...} forms); mode "append" adds it to the
 *   stream URL, mode "shift" adds utc/lutc query parameters, and "flussonic" replaces the last
 *   path segment with `archive-{start}-{duration}`. Without a catch-up source, mode "xc" (or any
 *   other) on an Xtream-style stream URL (`[/live]/$user/$pass/$id.$ext`) takes the panel's form above.
 *
 * Throws when the playlist is gone or the channel has no archive.
 */
suspend fun ArchiveUrlCoroutine(
    resolver: ChannelKeyResolver,
    channel: Channel,
    programme: EpgTimelineProgramme,
    endUnix: Long,
): CatchupPlayback {
    val context = resolver.context
    val playlist = AppDatabase.getInstance(context).playlistDao().getById(channel.playlistId)
        ?: throw IllegalStateException("The source has been removed.")
    val settings = PlaylistSettingsStore(context).getSettings(playlist.id)
    require(settings.catchupMode != 1) { "Catch-up is turned off for this source." }
    val startUnix = programme.startUnix + channel.catchupCorrectionSeconds
    val durationSeconds = (endUnix - programme.startUnix).coerceAtLeast(60L)
    val nowUnix = System.currentTimeMillis() / 1000L
    val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
    format.timeZone = TimeZone.getDefault()
    // Whole minutes, rounded up so the end of the programme is included.
    val minutes = (durationSeconds + 59L) / 60L
    fun timeshift(base: String, user: String, password: String, file: String) =
        "$base/timeshift/$user/$password/$minutes/" + format.format(Date(startUnix * 1000L)) + "/" + file
    val url = when (playlist.type) {
        0 -> {
            require(channel.tvArchive == 1) { "This channel has no catch-up." }
            val password = SecureStringStore.decrypt(context, playlist.password)
            val extension = if (settings.streamFormat == 1) "m3u8" else "ts"
            timeshift(playlist.serverUrl.trimEnd('/'), Uri.encode(playlist.username), Uri.encode(password), "${channel.streamId}.$extension")
        }
        else -> {
            val source = channel.catchupSource
            val mode = channel.catchupMode?.lowercase(Locale.ROOT)
            val xtream = Regex("^(.*?)(?:/live)?/([^/]+)/([^/]+)/(\\d+)(\\.\\w+)?$").find(channel.streamUrl.substringBefore('?'))?.groupValues
            when {
                mode == "shift" || (source.isNullOrBlank() && mode == "timeshift") -> {
                    val separator = if (channel.streamUrl.contains('?')) "&" else "?"
                    channel.streamUrl + separator + "utc=" + startUnix + "&lutc=" + nowUnix
                }
                mode == "flussonic" || mode == "fs" -> {
                    val base = channel.streamUrl.substringBeforeLast('/')
                    val last = channel.streamUrl.substringAfterLast('/')
                    val name = if (last.contains("mpegts")) "timeshift_abs-$startUnix.ts" else "archive-$startUnix-$durationSeconds.m3u8"
                    "$base/$name"
                }
                !source.isNullOrBlank() -> {
                    val filled = fillCatchupTemplate(source, startUnix, startUnix + durationSeconds, nowUnix, durationSeconds)
                    if (mode == "append" || !(filled.startsWith("http://") || filled.startsWith("https://"))) {
                        channel.streamUrl + filled
                    } else {
                        filled
                    }
                }
                xtream != null -> timeshift(xtream[1], xtream[2], xtream[3], xtream[4] + xtream[5].ifEmpty { ".ts" })
                else -> throw IllegalStateException("This channel has no catch-up source.")
            }
        }
    }
    return CatchupPlayback(
        channel = channel,
        programme = programme,
        url = url,
        durationSeconds = durationSeconds,
        userAgent = settings.userAgent,
        initialPositionSeconds = 0L,
        mediaPositionSeconds = 0L,
    )
}

/** Replaces the catch-up placeholders of [template] with the times of the archive window. */
internal fun fillCatchupTemplate(template: String, startUnix: Long, endUnix: Long, nowUnix: Long, durationSeconds: Long): String {
    val calendar = java.util.Calendar.getInstance()
    calendar.timeInMillis = startUnix * 1000L
    fun two(value: Int) = value.toString().padStart(2, '0')
    val values = linkedMapOf(
        "utcend" to endUnix.toString(),
        "utc" to startUnix.toString(),
        "start" to startUnix.toString(),
        "end" to endUnix.toString(),
        "lutc" to nowUnix.toString(),
        "now" to nowUnix.toString(),
        "timestamp" to nowUnix.toString(),
        "duration" to durationSeconds.toString(),
        "offset" to (nowUnix - startUnix).toString(),
        "Y" to calendar.get(java.util.Calendar.YEAR).toString(),
        "m" to two(calendar.get(java.util.Calendar.MONTH) + 1),
        "d" to two(calendar.get(java.util.Calendar.DAY_OF_MONTH)),
        "H" to two(calendar.get(java.util.Calendar.HOUR_OF_DAY)),
        "M" to two(calendar.get(java.util.Calendar.MINUTE)),
        "S" to two(calendar.get(java.util.Calendar.SECOND)),
    )
    var result = template
    for ((key, value) in values) {
        result = result.replace("\${$key}", value).replace("{$key}", value)
    }
    return result
}
