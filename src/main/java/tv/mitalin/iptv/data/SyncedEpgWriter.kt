/*
 * Serialises a SyncedEpgPlan as one JSON object holding a revision, a feeds array and a channels
 * array, in the layout SyncedEpgPlanReader parses. Every field is written except a null sourceId
 * or streamKey.
 */
package tv.mitalin.iptv.data

import com.google.gson.stream.JsonWriter
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter

internal class SyncedEpgWriter(private val plan: SyncedEpgPlan) : (OutputStream) -> Unit {
    override fun invoke(out: OutputStream) {
        val writer = JsonWriter(BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8), 32768))
        writer.beginObject()
        writer.name("revision").value(plan.revision)
        writer.name("feeds").beginArray()
        plan.feeds.forEach { f ->
            writer.beginObject()
            writer.name("id").value(f.id)
            writer.name("name").value(f.name)
            writer.name("url").value(f.url)
            writer.name("offset").value(f.offset.toLong())
            writer.endObject()
        }
        writer.endArray()
        writer.name("channels").beginArray()
        plan.channels.forEach { c ->
            writer.beginObject()
            writer.name("streamId").value(c.streamId.toLong())
            writer.name("tvgId").value(c.tvgId)
            // Null optional keys are left out, and the reader maps a missing key back to null.
            c.sourceId?.let { writer.name("sourceId").value(it) }
            writer.name("offset").value(c.offset.toLong())
            c.streamKey?.let { writer.name("streamKey").value(it) }
            writer.endObject()
        }
        writer.endArray()
        writer.endObject()
        // flush pushes the buffered text into out. The writer is not closed, so out stays open for
        // the caller.
        writer.flush()
    }
}
