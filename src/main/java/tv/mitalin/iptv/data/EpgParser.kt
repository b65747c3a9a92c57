/*
 * Turns portal guide JSON into StalkerProgramme rows that overlap a requested time window.
 * parseProgram is the shared row converter: it reads ids, title, description and start/stop times,
 * which may be epoch numbers or date strings handled by parseTimestamp. Three readers walk a Gson
 * JsonReader. parseGuide streams a multi-channel guide and hands rows to a suspending sink in
 * batches, parseChannelPrograms gathers one channel's rows, and parseGuideRoot gathers rows plus
 * paging counts. Each reader descends through js/data/epg wrappers only to a fixed depth and
 * parses every array element as a whole JsonObject.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal object EpgParser {
    private val DATE_FORMATS = arrayOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd'T'HH:mm",
    )
    // Per-thread formatters: SimpleDateFormat is not thread-safe.
    private val DATE_FORMATTERS = ThreadLocal.withInitial { DATE_FORMATS.map { SimpleDateFormat(it, Locale.US) } }
    /**
     * Matches a trailing zone suffix: either Z or a sign plus four digits, with an optional colon
     * between hours and minutes.
     */
    private val TIMEZONE_OFFSET_REGEX = Regex("(?:Z|[+-]\\d{2}:?\\d{2})$")

    /**
     * Values at or above ten billion are treated as milliseconds and cut to seconds, so
     * 1_700_000_000_000 becomes 1_700_000_000. Smaller values are taken as seconds unchanged.
     */
    private fun normalizeEpoch(value: Long): Long =
        if (value >= 10_000_000_000L) value / 1_000L else value

    /**
     * Tries the keys in order and returns the first one that parses to a positive epoch second.
     * Missing, non-primitive or unparseable keys are passed over.
     */
    private fun firstTimestamp(obj: JsonObject, keys: Array<String>): Long? {
        for (key in keys) {
            val value = parseTimestamp(obj.getString(key))
            if (value != null && value > 0L) return value
        }
        return null
    }

    /**
     * Returns epoch seconds, or null for blank or unparseable text. A plain integer goes straight
     * through normalizeEpoch; anything else is read as a date string.
     */
    fun parseTimestamp(value: String): Long? {
        val raw = value.trim()
        if (raw.isEmpty()) return null
        return raw.toLongOrNull()?.let { normalizeEpoch(it) } ?: run {
            var parsed = raw
            var zoneOffsetSeconds = 0L
            var hasZone = false
            // With a zone suffix, the remaining text is parsed as UTC and the offset is subtracted
            // afterwards. For "+05:30", hours 5 and mins 30 give 19800 seconds, which are taken
            // off the UTC result.
            TIMEZONE_OFFSET_REGEX.find(parsed)?.let { match ->
                hasZone = true
                val tz = match.value
                parsed = parsed.substring(0, match.range.first)
                if (!tz.equals("Z", ignoreCase = true)) {
                    val sign = if (tz[0] == '-') -1L else 1L
                    val offset = tz.substring(1).replace(":", "")
                    if (offset.length == 4) {
                        val hours = offset.substring(0, 2).toLongOrNull() ?: return null
                        val mins = offset.substring(2, 4).toLongOrNull() ?: return null
                        zoneOffsetSeconds = sign * ((hours * 3600L) + (mins * 60L))
                    }
                }
            }
            // Drops fractional seconds by cutting at the first dot. This only happens when the dot
            // is past the start and the text is longer than ten characters, so the patterns, which
            // have no fraction field, can still match.
            parsed.indexOf('.').takeIf { it > 0 && parsed.length > 10 }?.let { idx ->
                parsed = parsed.substring(0, idx)
            }
            // Patterns are tried in declared order and the first one that parses wins. A pattern
            // that throws is treated as no match. Text without a zone is read in the device's
            // default zone.
            checkNotNull(DATE_FORMATTERS.get()).firstNotNullOfOrNull { format ->
                runCatching {
                    format.timeZone = if (hasZone) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
                    format.parse(parsed)?.time
                }.getOrNull()
            }?.let { millis ->
                (millis / 1000L) - zoneOffsetSeconds
            }
        }
    }

    /**
     * Builds one programme from a guide row, or returns null when a row lacks a usable start, stop
     * or title or falls outside the window. A numeric start_timestamp is preferred; otherwise the
     * listed keys are tried, and those may hold date strings.
     */
    fun parseProgram(obj: JsonObject, windowStart: Long, windowEnd: Long): StalkerProgramme? {
        val start = obj.getString("start_timestamp").toLongOrNull()?.takeIf { it > 0L }?.let(::normalizeEpoch)
            ?: firstTimestamp(obj, arrayOf("start_timestamp", "time", "start_time", "start"))
            ?: return null
        // A duration counts only from one minute up to seven days (604800 seconds). It is used to
        // derive the stop only when no stop or end field parses.
        val duration = obj.getString("duration").toLongOrNull()?.takeIf { it in 60L..604800L }
        val stop = obj.getString("stop_timestamp").ifEmpty { obj.getString("end_timestamp") }.toLongOrNull()?.takeIf { it > 0L }?.let(::normalizeEpoch)
            ?: firstTimestamp(obj, arrayOf("stop_timestamp", "end_timestamp", "time_to", "stop_time", "end_time", "end"))
            ?: duration?.let { start + it }
            ?: return null
        val title = obj.getString("name").ifBlank { obj.getString("title") }.trim().take(512)
        // A row is kept when it overlaps the window at all: with a window of 1000..2000, a row of
        // 900..1000 is dropped, while 1999..2100 is kept. Rows longer than seven days or with an
        // empty title are also dropped.
        if (start <= 0L || stop <= start || stop <= windowStart || start > windowEnd || stop - start > 604800L || title.isEmpty()) return null
        val realId = obj.getString("real_id").takeIf { it.isNotBlank() }
        // Falls back to the real id when the row has no id of its own.
        val programmeId = obj.getString("id").takeIf { it.isNotBlank() } ?: realId
        // archiveRealId is set only when it differs from the id in use. When the row has no id of
        // its own, that field stays null.
        return StalkerProgramme(
            title = title,
            description = obj.getString("descr").ifBlank { obj.getString("description") }.take(4096),
            start = start,
            end = stop,
            archiveId = programmeId,
            archiveRealId = realId?.takeIf { it != programmeId },
            archiveCmd = obj.getString("cmd").takeIf { it.isNotBlank() },
            markArchive = obj.getString("mark_archive").lowercase(Locale.US) in setOf("1", "true"),
        )
    }

    /**
     * Objects, arrays, JSON null and absent keys all read as an empty string, so callers can chain
     * ifBlank/ifEmpty fallbacks.
     */
    private fun JsonObject.getString(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString
            ?.let { if (it.length > Int.MAX_VALUE) it.take(Int.MAX_VALUE) else it }.orEmpty()

    // Streams the portal guide through the JsonReader, keeping only rows of channels in
    // `channelIds` that overlap [startTs, endTs]. Rows are handed to `sink` in batches of up to
    // 32 channels. If reading fails with an IO or JSON error after some rows were collected, the
    // collected rows are still delivered and the result is marked partial.
    suspend fun parseGuide(
        reader: JsonReader,
        channelIds: Set<Int>,
        startTs: Long,
        endTs: Long,
        noteProgress: () -> Unit,
        bytesParsedNow: () -> Long,
        sink: suspend (LinkedHashMap<Int, MutableList<StalkerProgramme>>) -> Unit,
    ): StalkerGuideStreamStats {
        // Holds finished channel lists waiting to go to the sink. It is flushed whenever it
        // reaches 32 channels.
        val entries = LinkedHashMap<Int, MutableList<StalkerProgramme>>(32)
        // Rows from flat arrays are grouped here by channel until the end of the parse. This way
        // one channel's rows, wherever they appear in the array, end up in a single list.
        val pending = LinkedHashMap<Int, MutableList<StalkerProgramme>>()
        var itemCount = 0
        var programsKept = 0
        var channelsKept = 0
        var pendingRows = 0
        var partial = false
        // Up to eight short tokens describing the document's shape. They are returned as
        // emptyShape only when no channel was kept.
        val schemaBits = ArrayList<String>(8)
        // The total number of array elements read in either branch. Going past it aborts the parse
        // with an IOException.
        val totalRowBudget = 500_000
        val perChannelRowCap = 2_000
        // Once pending holds this many rows, the next flat-array element aborts the parse. Rows
        // already gathered are then kept as a partial result.
        val pendingRowCap = 50_000

        // The sink receives a copy of the map, and the working map is cleared before the sink is
        // called, so the caller owns what it gets.
        suspend fun flushMap(batch: LinkedHashMap<Int, MutableList<StalkerProgramme>>) {
            if (batch.isEmpty()) return
            val copy = LinkedHashMap(batch)
            batch.clear()
            sink(copy)
        }

        // Moves each non-empty pending list into entries, counts its channel and flushes every 32
        // channels. It then sends the remainder and resets the pending counters.
        suspend fun flushBatches() {
            if (pending.isEmpty()) return
            for ((channelId, rows) in pending) {
                if (rows.isEmpty()) continue
                entries[channelId] = rows
                channelsKept++
                if (entries.size >= 32) flushMap(entries)
            }
            pending.clear()
            pendingRows = 0
            flushMap(entries)
        }

        suspend fun parseGuideObject(depth: Int) {
            // This IOException counts like any read error: it is rethrown when nothing has been
            // gathered yet, and otherwise it marks the result partial.
            if (depth > 4) throw IOException("Unexpected portal guide format")
            val tok = reader.peek()
            if (depth == 0 && schemaBits.size < 8) {
                schemaBits.add(tok.name.lowercase(Locale.US))
            }
            when (tok) {
                JsonToken.BEGIN_ARRAY -> {
                    var childArrayItems = 0
                    reader.beginArray()
                    while (reader.hasNext()) {
                        childArrayItems++
                        itemCount++
                        if (itemCount > totalRowBudget || pendingRows >= pendingRowCap) throw IOException("Portal guide is too large")
                        if (itemCount % 64 == 0) noteProgress()
                        // Each element is read as a full JSON tree. Elements that are not objects
                        // are consumed and dropped, but they still count toward itemCount.
                        val elem = JsonParser.parseReader(reader)?.takeIf { it.isJsonObject }?.asJsonObject
                        if (elem != null) {
                            // The channel is taken from ch_id, then channel_id, then tv_id. Rows
                            // whose channel cannot be read as an int, or that is not requested,
                            // are discarded.
                            val chId = elem.getString("ch_id").ifBlank { elem.getString("channel_id") }
                                .ifBlank { elem.getString("tv_id") }
                                .toIntOrNull()
                            if (chId != null && chId in channelIds) {
                                val prog = parseProgram(elem, startTs, endTs)
                                if (prog != null) {
                                    val existing = pending.getOrPut(chId) { mutableListOf() }
                                    // Past 2000 rows for a channel, further rows are dropped
                                    // silently and not counted as kept.
                                    if (existing.size < perChannelRowCap) {
                                        existing.add(prog)
                                        pendingRows++
                                        programsKept++
                                    }
                                }
                            }
                        }
                    }
                    if (depth <= 2 && schemaBits.size < 8) schemaBits.add("arrLen=$childArrayItems")
                    reader.endArray()
                }
                JsonToken.BEGIN_OBJECT -> {
                    var numericKeysFound = 0
                    reader.beginObject()
                    while (reader.hasNext()) {
                        noteProgress()
                        val name = reader.nextName()
                        val asId = name.toIntOrNull()
                        // The key "text" is recorded in the shape summary at shallow depth, but
                        // its value is skipped like any other unlisted key.
                        if (depth <= 1 && name in setOf("js", "data", "epg", "text")) {
                            val bit = "$name=${reader.peek().name.lowercase(Locale.US)}"
                            if (schemaBits.size < 8) schemaBits.add(bit)
                        }
                        when {
                            name == "js" || name == "data" || name == "epg" -> parseGuideObject(depth + 1)
                            // An array under a tracked channel id holds that channel's rows.
                            asId != null && asId in channelIds && reader.peek() == JsonToken.BEGIN_ARRAY -> {
                                numericKeysFound++
                                reader.beginArray()
                                val bucket = mutableListOf<StalkerProgramme>()
                                while (reader.hasNext()) {
                                    itemCount++
                                    if (itemCount > totalRowBudget) throw IOException("Portal guide is too large")
                                    if (itemCount % 64 == 0) noteProgress()
                                    val elem = JsonParser.parseReader(reader)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                                    val prog = parseProgram(elem, startTs, endTs) ?: continue
                                    if (bucket.size < perChannelRowCap) {
                                        bucket.add(prog)
                                        programsKept++
                                    }
                                }
                                reader.endArray()
                                if (bucket.isNotEmpty()) {
                                    entries[asId] = bucket
                                    channelsKept++
                                    if (entries.size >= 32) flushMap(entries)
                                }
                            }
                            else -> {
                                // Other keys are skipped; numeric ones still count for the summary.
                                if (asId != null) numericKeysFound++
                                reader.skipValue()
                            }
                        }
                    }
                    if (depth <= 2 && numericKeysFound > 0 && schemaBits.size < 8) {
                        schemaBits.add("numKeys=$numericKeysFound")
                    }
                    reader.endObject()
                }
                else -> {
                    reader.skipValue()
                }
            }
        }

        // Parses one top-level value and then requires the document to end there. Trailing content
        // counts as an IO error.
        runCatching {
            parseGuideObject(depth = 0)
            if (reader.peek() != JsonToken.END_DOCUMENT) throw IOException("Unexpected trailing portal guide data")
        }.onFailure { failure ->
            if (failure is CancellationException || failure is InterruptedException) throw failure
            if (failure !is IOException && failure !is JsonParseException) throw failure
            // An IO or JSON error becomes a partial result only if rows were already gathered.
            // Otherwise the original failure propagates.
            val hasData = channelsKept > 0 || entries.isNotEmpty() || pending.isNotEmpty()
            if (!hasData) throw failure
            partial = true
        }

        // Whatever stays in `pending` at this point is the last partial batch not yet written.
        flushBatches()
        // Still needed because flushBatches returns early when pending is empty, which leaves rows
        // from keyed arrays unsent in entries.
        flushMap(entries)

        // channelsParsed counts a channel each time a non-empty list is stored. bytesRead is read
        // only after every flush has finished.
        return StalkerGuideStreamStats(
            channelsParsed = channelsKept,
            rowsAccepted = programsKept,
            bytesRead = bytesParsedNow(),
            truncated = partial,
            emptyShape = if (channelsKept == 0) schemaBits.joinToString(",") else "",
        )
    }

    // Collects into `out` the rows of `channelId` (rows without a channel id are kept too),
    // descending into `js`/`data`/`epg` wrappers and the key matching the channel id.
    fun parseChannelPrograms(
        reader: JsonReader,
        channelId: Int?,
        windowStart: Long,
        windowEnd: Long,
        out: ArrayList<StalkerProgramme>,
        depth: Int,
    ) {
        // Stops descending past four levels of nesting.
        if (depth > 4) return
        when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                while (reader.hasNext()) {
                    val elem = JsonParser.parseReader(reader)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val itemChannel = elem.getString("ch_id").ifBlank { elem.getString("channel_id") }
                        .ifBlank { elem.getString("tv_id") }
                        .toIntOrNull()
                    // Rows that carry another channel are skipped. With a null channelId, every
                    // row that carries any channel is skipped.
                    if (itemChannel != null && itemChannel != channelId) continue
                    val prog = parseProgram(elem, windowStart, windowEnd) ?: continue
                    // At most 2000 rows are collected; later matching rows are read and discarded.
                    if (out.size < 2_000) out.add(prog)
                }
                reader.endArray()
            }
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // With a null channelId, every non-numeric key matches too, so every such key
                    // is descended into and not just the wrappers.
                    if (name == "js" || name == "data" || name == "epg" ||
                        name.toIntOrNull() == channelId
                    ) {
                        parseChannelPrograms(reader, channelId, windowStart, windowEnd, out, depth + 1)
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endObject()
            }
            else -> reader.skipValue()
        }
    }

    // Reads the paging metadata (`max_page_items`, `total_items`) and collects programme rows
    // found under `js`/`epg`/`data` wrappers.
    fun parseGuideRoot(
        reader: JsonReader,
        totalItems: Ref.IntRef,
        maxPageItems: Ref.IntRef,
        windowStart: Long,
        windowEnd: Long,
        out: ArrayList<StalkerProgramme>,
        depth: Int,
    ) {
        // Rows here are not filtered by channel. Only the window and the 2000-row limit on out
        // apply.
        if (depth > 4) return
        when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                while (reader.hasNext()) {
                    val elem = JsonParser.parseReader(reader)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val prog = parseProgram(elem, windowStart, windowEnd) ?: continue
                    if (out.size < 2_000) out.add(prog)
                }
                reader.endArray()
            }
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                while (reader.hasNext()) {
                    // Paging fields are read at any wrapper level, and a later occurrence
                    // overwrites an earlier one.
                    when (reader.nextName()) {
                        "max_page_items" -> maxPageItems.element = readIntValue(reader)
                        "total_items" -> totalItems.element = readIntValue(reader)
                        "js", "epg", "data" ->
                            parseGuideRoot(reader, totalItems, maxPageItems, windowStart, windowEnd, out, depth + 1)
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
            else -> reader.skipValue()
        }
    }

    // Reads a number or numeric string; anything else or a failure yields 0.
    private fun readIntValue(reader: JsonReader): Int = runCatching {
        when (reader.peek()) {
            JsonToken.NUMBER -> reader.nextInt()
            JsonToken.STRING -> reader.nextString().trim().toIntOrNull() ?: 0
            else -> { reader.skipValue(); 0 }
        }
    }.getOrElse {
        runCatching { reader.skipValue() }
        0
    }
}
