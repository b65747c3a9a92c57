package epg.sync

import android.util.Xml
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.xmlpull.v1.XmlPullParser
import tv.mitalin.iptv.data.db.EpgProgrammeEntity

/**
 * Streaming reader of an XMLTV guide (`<tv>` with `<channel>` and `<programme>` elements).
 * Programmes are handed out in batches, so a large guide never sits in memory whole.
 */
object XmltvParser {

  /** Programmes per batch handed to the batch callback. */
  const val BATCH_SIZE = 500

  // The running count is reported every 1000 programmes, and once more at the end.
  private const val PROGRESS_STEP = 1000

  /** What one pass over a guide found. */
  class Result(val channels: Int, val programmes: Int)

  /**
   * Reads [input] to its end. Each `<channel>` with an `<icon src>` goes to [onChannelIcon]
   * (channel id, icon as written); each `<programme>` with a channel, a parsable start and a stop
   * after it becomes an [EpgProgrammeEntity] keyed by the channel id as written in the guide, and
   * goes to [onBatch] in batches of [BATCH_SIZE]. [onProgress] receives the running count of
   * programmes read. Descriptions are kept only when [storeDescriptions] is set.
   */
  fun parse(
    input: InputStream,
    storeDescriptions: Boolean,
    onChannelIcon: (String, String) -> Unit,
    onBatch: (List<EpgProgrammeEntity>) -> Unit,
    onProgress: (Int) -> Unit,
  ): Result {
    val parser = Xml.newPullParser()
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
    parser.setInput(input, null)
    var channels = 0
    var programmes = 0
    var batch = ArrayList<EpgProgrammeEntity>(BATCH_SIZE)
    var event = parser.eventType
    while (event != XmlPullParser.END_DOCUMENT) {
      if (event == XmlPullParser.START_TAG) {
        when (parser.name) {
          "channel" -> {
            channels++
            readChannel(parser, onChannelIcon)
          }
          "programme" -> {
            val programme = readProgramme(parser, storeDescriptions)
            if (programme != null) {
              programmes++
              batch.add(programme)
              if (batch.size == BATCH_SIZE) {
                onBatch(batch)
                batch = ArrayList(BATCH_SIZE)
              }
              if (programmes % PROGRESS_STEP == 0) onProgress(programmes)
            }
          }
        }
      }
      event = parser.next()
    }
    if (batch.isNotEmpty()) onBatch(batch)
    onProgress(programmes)
    return Result(channels, programmes)
  }

  private fun readChannel(parser: XmlPullParser, onChannelIcon: (String, String) -> Unit) {
    val id = parser.getAttributeValue(null, "id")?.trim().orEmpty()
    val depth = parser.depth
    var icon: String? = null
    while (true) {
      val event = parser.next()
      if (event == XmlPullParser.END_DOCUMENT) break
      if (event == XmlPullParser.END_TAG && parser.depth == depth) break
      // The first icon of a channel is the one kept.
      if (event == XmlPullParser.START_TAG && parser.name == "icon" && icon == null) {
        icon = parser.getAttributeValue(null, "src")?.trim()?.takeIf { it.isNotEmpty() }
      }
    }
    if (id.isNotEmpty() && icon != null) onChannelIcon(id, icon)
  }

  private fun readProgramme(parser: XmlPullParser, storeDescriptions: Boolean): EpgProgrammeEntity? {
    val channel = parser.getAttributeValue(null, "channel")?.trim().orEmpty()
    val start = parseTime(parser.getAttributeValue(null, "start"))
    val stop = parseTime(parser.getAttributeValue(null, "stop"))
    val depth = parser.depth
    var title: String? = null
    var description: String? = null
    while (true) {
      val event = parser.next()
      if (event == XmlPullParser.END_DOCUMENT) break
      if (event == XmlPullParser.END_TAG && parser.depth == depth) break
      if (event == XmlPullParser.START_TAG && parser.depth == depth + 1) {
        // A guide may list one title and one description per language; the first of each wins.
        when (parser.name) {
          "title" -> if (title == null) title = readText(parser)
          "desc" -> if (description == null) description = readText(parser)
        }
      }
    }
    if (channel.isEmpty() || start == null || stop == null || stop <= start) return null
    return EpgProgrammeEntity(
      channelTvgId = channel,
      title = title.orEmpty().trim().take(512),
      description = if (storeDescriptions) description.orEmpty().trim().take(4096) else "",
      startUnix = start,
      endUnix = stop,
    )
  }

  // Text of the current element, text inside nested markup included; the parser ends on its END_TAG.
  private fun readText(parser: XmlPullParser): String {
    val depth = parser.depth
    val text = StringBuilder()
    while (true) {
      val event = parser.next()
      if (event == XmlPullParser.END_DOCUMENT) break
      if (event == XmlPullParser.END_TAG && parser.depth == depth) break
      if (event == XmlPullParser.TEXT) text.append(parser.text)
    }
    return text.toString()
  }

  /**
   * Unix seconds of an XMLTV time: `YYYYMMDDhhmmss` (seconds, then minutes, may be left out)
   * followed by an optional `+hhmm`/`-hhmm` offset; without an offset the time is UTC. For example
   * "20250131200000 +0100" is 19:00 UTC. Null when the value cannot be read.
   */
  fun parseTime(value: String?): Long? {
    val text = value?.trim() ?: return null
    var digits = 0
    while (digits < text.length && digits < 14 && text[digits].isDigit()) digits++
    if (digits < 12) return null
    return try {
      val time = LocalDateTime.of(
        text.substring(0, 4).toInt(),
        text.substring(4, 6).toInt(),
        text.substring(6, 8).toInt(),
        text.substring(8, 10).toInt(),
        text.substring(10, 12).toInt(),
        if (digits >= 14) text.substring(12, 14).toInt() else 0,
      )
      val zone = text.substring(digits).trim()
      val offset = if (zone.length >= 5 && (zone[0] == '+' || zone[0] == '-')) {
        val sign = if (zone[0] == '-') -1 else 1
        ZoneOffset.ofHoursMinutes(sign * zone.substring(1, 3).toInt(), sign * zone.substring(3, 5).toInt())
      } else {
        ZoneOffset.UTC
      }
      time.toEpochSecond(offset)
    } catch (e: RuntimeException) {
      null
    }
  }
}
