/*
 * Parses plan cache JSON, in the layout SyncedEpgWriter produces, token by token into feed and
 * channel lists plus a revision string. It returns null for a JSON null or for any root that is
 * not an object. Unknown keys are skipped at every level, so extra fields do no harm.
 * FeedSignatureLambda turns one feed into a url|offset string used in building a plan revision.
 */
package tv.mitalin.iptv.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/** Streams a plan cache JSON straight into a [SyncedEpgPlan]. */
internal class SyncedEpgPlanReader : (InputStream) -> SyncedEpgPlan? {
    /**
     * use closes the JsonReader, and closing it also closes the given stream.
     */
    override fun invoke(stream: InputStream): SyncedEpgPlan? =
        JsonReader(BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 32768)).use { reader ->
            if (reader.peek() == JsonToken.NULL) { reader.nextNull(); return@use null }
            // Arrays, strings and other non-object roots yield null without being consumed.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) return@use null
            var revision = ""
            val feeds = ArrayList<SyncedEpgFeed>()
            val channels = ArrayList<SyncedEpgChannel>()
            reader.beginObject()
            while (reader.hasNext()) {
                // Keys may come in any order. A missing or null feeds or channels key leaves that
                // list empty, and a missing revision stays empty.
                when (reader.nextName()) {
                    "revision" -> revision = SyncedEpgStore.nextStringOrNull(reader).orEmpty()
                    "feeds" -> if (reader.peek() == JsonToken.NULL) reader.nextNull() else {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            reader.beginObject()
                            // Each field falls back to an empty string or 0 when absent or null,
                            // so a feed is added even when its object is empty.
                            var id = ""
                            var name = ""
                            var url = ""
                            var offset = 0
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> id = SyncedEpgStore.nextStringOrNull(reader).orEmpty()
                                    "name" -> name = SyncedEpgStore.nextStringOrNull(reader).orEmpty()
                                    "url" -> url = SyncedEpgStore.nextStringOrNull(reader).orEmpty()
                                    "offset" -> offset = if (reader.peek() == JsonToken.NULL) {
                                        reader.nextNull(); 0
                                    } else reader.nextInt()
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            feeds.add(SyncedEpgFeed(id, name, url, offset))
                        }
                        reader.endArray()
                    }
                    "channels" -> if (reader.peek() == JsonToken.NULL) reader.nextNull() else {
                        reader.beginArray()
                        while (reader.hasNext()) {
                            reader.beginObject()
                            var streamId = 0
                            var tvgId = ""
                            // sourceId and streamKey stay null when absent or null, unlike the
                            // other strings. This matches the writer, which leaves those keys out
                            // when they are null.
                            var sourceId: String? = null
                            var offset = 0
                            var streamKey: String? = null
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "streamId" -> streamId = if (reader.peek() == JsonToken.NULL) {
                                        reader.nextNull(); 0
                                    } else reader.nextInt()
                                    "tvgId" -> tvgId = SyncedEpgStore.nextStringOrNull(reader).orEmpty()
                                    "sourceId" -> sourceId = SyncedEpgStore.nextStringOrNull(reader)
                                    "offset" -> offset = if (reader.peek() == JsonToken.NULL) {
                                        reader.nextNull(); 0
                                    } else reader.nextInt()
                                    "streamKey" -> streamKey = SyncedEpgStore.nextStringOrNull(reader)
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            channels.add(SyncedEpgChannel(streamId, tvgId, sourceId, offset, streamKey))
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            // endObject checks that the root object is closed. Anything after it in the stream is
            // never read.
            reader.endObject()
            SyncedEpgPlan(feeds, channels, revision)
        }
}

/** Builds a feed's part of the stable plan revision from its trimmed URL and offset. */
internal class FeedSignatureLambda : (SyncedEpgFeed) -> CharSequence {
    /**
     * The URL is trimmed but the offset is left as is, so a url of " a.xml " with offset 60 gives
     * "a.xml|60".
     */
    override fun invoke(feed: SyncedEpgFeed): CharSequence = "${feed.url.trim()}|${feed.offset}"
}
