package app.organiser

import android.content.Context
import android.util.Xml
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.xmlpull.v1.XmlPullParser
import tv.mitalin.iptv.data.RegisteredEpgSource

/** One channel of an XMLTV guide source: its id and its first display name. */
data class XmltvChannel(val tvgId: String, val name: String) {
    val id: String get() = tvgId
}

/**
 * Reads the channel list of a guide source for the organiser's EPG assignment, through
 * [EpgFeedLoader]: the cached feed file of the EPG sync when there is one, else the network.
 */
class EpgSourceLoader(val context: Context) {
    /** The last results, keyed by feed and file date; at most four are kept. */
    val cache = LinkedHashMap<String, List<XmltvChannel>>()
    val httpClient: OkHttpClient = OkHttpClient()

    suspend fun loadFromSource(source: RegisteredEpgSource, userAgent: String): List<XmltvChannel> =
        withContext(Dispatchers.IO) { EpgFeedLoader(this@EpgSourceLoader, source, userAgent).load(this) }

    /** The channel elements of an XMLTV document; [checker] is called as the parse goes on. */
    fun parseChannels(input: InputStream, checker: () -> Unit): List<XmltvChannel> {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        val out = ArrayList<XmltvChannel>()
        var id: String? = null
        var name: String? = null
        var inName = false
        var steps = 0
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (++steps % 1000 == 0) checker()
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> { id = parser.getAttributeValue(null, "id"); name = null }
                    "display-name" -> inName = id != null && name == null
                }
                XmlPullParser.TEXT -> if (inName) name = parser.text?.trim()
                XmlPullParser.END_TAG -> when (parser.name) {
                    "display-name" -> inName = false
                    "channel" -> {
                        val channelId = id
                        if (!channelId.isNullOrBlank()) out += XmltvChannel(channelId, name?.takeIf { it.isNotBlank() } ?: channelId)
                        id = null
                    }
                }
            }
            event = parser.next()
        }
        return out
    }

    companion object {
        /** The EPG sync's cache key of a feed: SHA-256 of the URL and the user agent. */
        fun feedKey(url: String, userAgent: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest("$url\n$userAgent".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}

/** Opens a cached feed file; gzip is recognised by its magic bytes. */
internal fun openFeedStream(file: File): InputStream {
    val raw = BufferedInputStream(file.inputStream())
    raw.mark(2)
    val gzip = raw.read() == 0x1f && raw.read() == 0x8b
    raw.reset()
    return if (gzip) GZIPInputStream(raw, 64 * 1024) else raw
}

/**
 * The items in the saved order of their ids; items the order doesn't name follow in their own
 * order. Items with the same id are kept once.
 */
internal fun <T> List<T>.mergeDistinctWithSaved(saved: List<String>, idOf: (T) -> String): List<T> {
    val rank = HashMap<String, Int>()
    saved.forEachIndexed { index, id -> rank.putIfAbsent(id, index) }
    return distinctBy(idOf).sortedBy { rank[idOf(it)] ?: Int.MAX_VALUE }
}

/** A guide channel of a source, as the EPG assignment dialogs name it. */
typealias EpgSourceChannel = XmltvChannel

/** A guide channel suggested for a playlist channel, with its source and a score up to 100. */
data class MatchCandidate(val entry: EpgSourceChannel, val source: RegisteredEpgSource, val score: Int)

/** A guide channel as the channel edit dialogs name it. */
typealias IdNameEntry = XmltvChannel

/** A guide choice for one channel as the EPG assignment dialog names it. */
typealias EpgSelection = GuideChoice
