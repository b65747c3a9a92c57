/*
 * Streams a JSON EPG response, reads only the "epg_listings" array, and turns each listing inside
 * a time window into an EpgProgrammeEntity. Fields are read as strings through getStringOrNull.
 * Titles and descriptions go through decodeBase64Text and are then truncated. The result is capped
 * at 1,500 programmes, and exceeding the cap throws instead of truncating.
 */
package tv.mitalin.iptv.data

import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import tv.mitalin.iptv.data.db.EpgProgrammeEntity

object EpgListingsParser {

    /**
     * Gives null for a missing key, a JSON null, or a value whose asString throws, such as an
     * object or array.
     */
    fun JsonObject.getStringOrNull(key: String): String? =
        runCatching { get(key).takeIf { it != null && !it.isJsonNull }?.asString }.getOrNull()

    // Falls back to the raw text when it is not Base64-encoded UTF-8.
    fun decodeBase64Text(value: String?): String {
        if (value.isNullOrBlank()) return ""
        return runCatching {
            // A U+FFFD replacement character means the bytes were not valid UTF-8, so the raw text
            // is kept. A decode exception also falls back to the raw value.
            val decoded = String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8)
            decoded.takeIf { '\uFFFD' !in it } ?: value
        }.getOrElse { value }
    }

    fun parseEpgListings(
        body: InputStream,
        streamId: String,
        windowStartMs: Long,
        windowEndMs: Long
    ): ArrayList<EpgProgrammeEntity> {
        val programmes = ArrayList<EpgProgrammeEntity>()
        JsonReader(InputStreamReader(body, Charsets.UTF_8)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                // Other top-level fields are skipped. If "epg_listings" appeared twice, both
                // arrays would be appended.
                if (reader.nextName() != "epg_listings") {
                    reader.skipValue()
                    continue
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    // Each listing must be a JSON object, otherwise asJsonObject throws and the
                    // whole parse ends.
                    val element = JsonParser.parseReader(reader).asJsonObject
                    val startMs = element.getStringOrNull("start_timestamp")
                        ?.toLongOrNull() ?: continue
                    // stop_timestamp wins, and end_timestamp is used only when stop_timestamp is
                    // missing or null.
                    val stopValueMs = (element.getStringOrNull("stop_timestamp")
                        ?: element.getStringOrNull("end_timestamp"))
                        ?.toLongOrNull() ?: continue
                    // Keeps a listing only if its start falls in [windowStartMs, windowEndMs) and
                    // its stop is after its start. With window 1000..2000, a start of 2000 is
                    // dropped, and start 1500 with stop 1500 is dropped.
                    if (startMs < windowStartMs || stopValueMs <= startMs || startMs >= windowEndMs) continue
                    if (programmes.size >= 1_500) throw IOException("Provider history contains too many programmes.")
                    // Truncation happens after decoding, to 512 characters for the title and 8192
                    // for the description.
                    programmes += EpgProgrammeEntity(
                        channelTvgId = streamId,
                        title = decodeBase64Text(element.getStringOrNull("title")).take(512),
                        description = decodeBase64Text(element.getStringOrNull("description")).take(8192),
                        startUnix = startMs,
                        endUnix = stopValueMs
                    )
                }
                reader.endArray()
            }
            reader.endObject()
        }
        return programmes
    }
}
