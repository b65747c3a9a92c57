/*
 * Keeps, per scope and sports event, a day-long disk cache of watch options so they can be shown
 * again as last-known results. write flattens each option into a Choice, wraps them in a Record
 * with the scope, a hashed event key and the check time, writes JSON through a temp file and then
 * prunes the directory. load reverses this and rejects oversized, stale or mismatched files. Both
 * locate the entry by the same SHA-256 file name. Errors on either path are swallowed, so a
 * failure looks like a cache miss.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import java.io.File
import java.security.MessageDigest
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

internal class SportsWatchDiskCache(context: Context) {
    private val directory = File(context.cacheDir, "sports-matches-v2").apply { mkdirs() }
    private val gson = Gson()

    /**
     * Flat JSON form of one option; load treats a confidence of 0 as unset and a null why as
     * empty.
     */
    data class Choice(
        val playlistId: Long,
        val streamId: Int,
        val name: String,
        val category: String,
        val source: String,
        val archive: Int,
        val archiveDays: Int,
        val programme: EpgTimelineProgramme,
        val possible: Boolean,
        val confidence: Int = 0,
        val why: String? = "",
    )

    data class Record(
        val scope: String,
        val event: String,
        val checkedAt: Long,
        val choices: List<Choice>,
    )

    data class Saved(val checkedAt: Long, val options: List<SportsWatchOption>)

    fun read(scope: String, event: SportsEvent, now: Long = System.currentTimeMillis()): List<SportsWatchOption> =
        load(scope, event, now)?.options.orEmpty()

    fun load(scope: String, event: SportsEvent, now: Long = System.currentTimeMillis()): Saved? { return try {
        val file = file(scope, event)
        if (!file.isFile || file.length() > 256 * 1024) return null
        // Rejects files modified more than MAX_AGE ago and files with a future timestamp, since a
        // negative difference also falls outside 0..MAX_AGE.
        if (now - file.lastModified() !in 0..MAX_AGE) return null
        val record = JsonReader(file.bufferedReader()).use { gson.fromJson<Record>(it, Record::class.java) }
            ?: return null
        // The stored scope and event key must match the request, so a file whose name matches but
        // whose contents belong to another request is never returned.
        if (record.scope != scope || record.event != key(event)) return null
        // checkedAt is checked separately from the file time, and more than 100 choices is
        // rejected because write never stores more.
        if (now - record.checkedAt !in 0..MAX_AGE || record.choices.size > 100) return null
        // Channel fields that are not stored get fixed defaults. Only POSSIBLE_BROADCASTER
        // survives the round trip; any other kind is restored as UPCOMING.
        Saved(
            checkedAt = record.checkedAt,
            options = record.choices.map { choice ->
                SportsWatchOption(
                    channel = Channel(
                        choice.streamId,
                        choice.name,
                        null,
                        choice.category,
                        choice.programme.channelTvgId,
                        0,
                        "",
                        choice.archive,
                        choice.archiveDays,
                        sourceLabel = choice.source,
                        playlistId = choice.playlistId,
                    ),
                    programme = choice.programme,
                    kind = if (choice.possible) SportsWatchKind.POSSIBLE_BROADCASTER else SportsWatchKind.UPCOMING,
                    lastKnown = true,
                    confidence = choice.confidence.takeIf { it > 0 }
                        ?: SportsWatchOption.defaultConfidence(
                            if (choice.possible) SportsWatchKind.POSSIBLE_BROADCASTER else SportsWatchKind.UPCOMING,
                        ),
                    why = choice.why.orEmpty(),
                )
            },
        )
    } catch (e: Exception) {
        // Any read or parse error is reported as a miss rather than thrown.
        null
    } }

    fun write(scope: String, event: SportsEvent, options: List<SportsWatchOption>, now: Long = System.currentTimeMillis()) {
        // An empty result deletes the entry, so a later read returns nothing instead of an older
        // list.
        if (options.isEmpty()) {
            file(scope, event).delete()
            return
        }
        var temp: File? = null
        try {
            directory.mkdirs()
            val bounded = options.take(100)
            val record = Record(
                scope = scope,
                event = key(event),
                checkedAt = now,
                choices = bounded.map { option ->
                    Choice(
                        playlistId = option.channel.playlistId,
                        streamId = option.channel.streamId,
                        name = option.channel.name,
                        category = option.channel.categoryId,
                        source = option.channel.sourceLabel,
                        archive = option.channel.tvArchive,
                        archiveDays = option.channel.tvArchiveDuration,
                        programme = option.programme,
                        possible = option.kind == SportsWatchKind.POSSIBLE_BROADCASTER,
                        confidence = option.confidence,
                        why = option.why,
                    )
                },
            )
            val target = file(scope, event)
            // Written to a temp file first so a partial write never replaces the cached entry.
            temp = File.createTempFile("matches-", ".tmp", directory)
            temp.bufferedWriter().use { gson.toJson(record, it) }
            // An oversized file is not installed, and the existing entry stays in place; the
            // finally block removes the temp file.
            if (temp.length() <= 256 * 1024) {
                // If the rename fails, for example because the target exists, the target is
                // deleted and the rename is retried once.
                if (!temp.renameTo(target)) {
                    target.delete()
                    temp.renameTo(target)
                }
                // The file time is set to the same now as checkedAt, so load and pruning age the
                // entry consistently.
                target.setLastModified(now)
            }
            // Prune newest-first by count, total size and age.
            var kept = 0L
            // Only .json files are counted, so leftover temp files are ignored. kept also adds the
            // sizes of deleted files. So once the running total passes 8 MiB, that file and every
            // older one are removed, and index 128, the 129th newest, is the first file removed by
            // count.
            directory.listFiles().orEmpty()
                .filter { it.extension == "json" }
                .sortedByDescending { it.lastModified() }
                .forEachIndexed { index, file ->
                    kept += file.length()
                    if (
                        index >= MAX_FILES ||
                        kept > MAX_BYTES ||
                        now - file.lastModified() > MAX_AGE
                    ) {
                        file.delete()
                    }
                }
        } catch (e: Exception) {
        } finally {
            // After a successful rename this finds no file; otherwise it removes the leftover temp
            // file.
            temp?.delete()
        }
    }

    private fun file(scope: String, event: SportsEvent) =
        File(directory, "${digest(scope + key(event))}.json")

    /**
     * The event is identified by these six fields. A change in any of them leads to a different
     * file and a different stored key.
     */
    private fun key(event: SportsEvent): String =
        digest("${event.key}|${event.startUnix}|${event.endDate}|${event.home}|${event.away}|${event.title}")

    companion object {
        // 24 hours in milliseconds, 86,400,000.
        const val MAX_AGE = 24L * 60L * 60L * 1_000L
        const val MAX_FILES = 128
        const val MAX_BYTES = 8L * 1024L * 1024L

        // Lowercase hex of the 32-byte hash, always 64 characters, which also keeps file names
        // safe.
        fun digest(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
