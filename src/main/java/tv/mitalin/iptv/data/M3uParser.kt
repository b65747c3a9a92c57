/*
 * Reads an M3U playlist stream line by line and turns it into channels, categories and EPG source
 * URLs. A header line sets attributes that every later entry inherits. An #EXTINF line stores its
 * title, logo, group and attributes in local variables, and the next non-comment line uses them if
 * it looks like a stream address, after which they are cleared. Channel ids count accepted streams
 * from 1, and group names become categories in first-seen order.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Attribute values must be quoted, and ATTRIBUTE_PATTERN's backreference makes the closing quote
 * match the opening one: tvg-id="a.b" group-title='News' yields tvg-id/a.b and group-title/News,
 * while an unquoted key=value is not matched at all.
 */
object M3uParser {
    // Attribute matcher for ` name = "value" ` pairs, shared by header and channel lines
    private val ATTRIBUTE_PATTERN = Regex("""(\w[\w-]*)\s*=\s*(["'])(.*?)\2""")
    // Direct URI detection which explicitly rejects whitespace
    private val URL_PATTERN = Regex("^(?:https?|rtsp|rtmp|rtmps|udp|rtp|mms|mmsh)://\\S+", RegexOption.IGNORE_CASE)

    /**
     * The reader is opened with use, so the stream is closed when parsing ends; an empty stream
     * gives no channels, no categories and no EPG URLs.
     */
    fun parse(stream: InputStream): ParseResult {
        val channel       = ArrayList<Channel>()
        val groupNames = LinkedHashSet<String>()
        val epgUrls = LinkedHashSet<String>()
        var globalAttrs      = mapOf<String, String>()
        // Holds header attributes merged with the latest #EXTINF attributes, and on a key clash
        // the #EXTINF value wins because it is added second.
        var currentAttrs: Map<String, String?> = mapOf()

        var currentTitle:     String? = null
        var currentTvgId:     String? = null
        var currentTvgLogo:   String? = null
        var currentGroup:     String? = null
        // Serves as both streamId and num, and only grows when a stream line is accepted, so ids
        // stay gapless.
        var index:     Int     = 1

        BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.lineSequence().forEach { rawLine ->
                val line = rawLine.trim().removePrefix("\uFEFF") // Strip BOM

                when {
                    // Header line — capture global attributes
                    line.startsWith("#EXTM3U", ignoreCase = true) -> {
                        // Each header line replaces the previous global attributes entirely rather
                        // than merging with them; keys are lowercased, so matching later is
                        // case-insensitive.
                        globalAttrs = buildMap {
                            ATTRIBUTE_PATTERN.findAll(line).forEach { m ->
                                put(m.groupValues[1].lowercase(), m.groupValues[3])
                            }
                        }
                        // Extract x-tvg-url / tvg-url / url-tvg EPG URLs, at most 16 per attribute
                        val epgUrlPattern = Regex("""(?:x-tvg-url|tvg-url|url-tvg)\s*=\s*(["'])(.*?)\1""", RegexOption.IGNORE_CASE)
                        // For x-tvg-url="a.xml, b.xml,,a.xml" this adds a.xml and b.xml: blanks
                        // are dropped and the set ignores the repeat.
                        epgUrlPattern.findAll(line).forEach { m ->
                            m.groupValues[2].split(',').map { it.trim() }.filter { it.isNotEmpty() }.take(16).forEach { epgUrls.add(it) }
                        }
                    }

                    // Channel metadata line
                    line.startsWith("#EXTINF", ignoreCase = true) -> {
                        val attrMap = mutableMapOf<String, String?>()
                        // Parse attributes until the comma separator
                        var lastMatchEnd = 0
                        // Stops at the first attribute whose gap since the previous match holds a
                        // comma, so key="value" text inside the title is not read as an attribute;
                        // a comma inside a quoted value, as in group-title="News, Local", is
                        // skipped because lastMatchEnd moves past the whole match.
                        for (match in ATTRIBUTE_PATTERN.findAll(line)) {
                            val betweenMatches = line.substring(lastMatchEnd, match.range.first)
                            if (betweenMatches.contains(',')) break
                            attrMap[match.groupValues[1].lowercase()] = match.groupValues[3]
                            lastMatchEnd = match.range.last + 1
                        }

                        // Store attributes for the upcoming URL
                        currentAttrs = globalAttrs + attrMap

                        // These three come only from the entry's own attributes, never from the
                        // header.
                        currentTvgId = attrMap["tvg-id"]
                        currentTvgLogo = attrMap["tvg-logo"]
                        currentGroup = attrMap["group-title"] ?: "Uncategorised"

                        // Title is the text after the first comma following the attributes; fall back to tvg-name if empty
                        val commaIdx = line.indexOf(',', lastMatchEnd)
                        // The comma search starts after the last attribute, so in #EXTINF:-1
                        // group-title="A,B",Film the title is Film; an empty title falls back to
                        // tvg-name, then to "Unknown Channel", so after any #EXTINF currentTitle
                        // is non-null.
                        currentTitle = if (commaIdx != -1) {
                            line.substring(commaIdx + 1).trim()
                        } else ""
                        if (currentTitle.isNullOrEmpty()) currentTitle = attrMap["tvg-name"]?.trim()?.takeIf { it.isNotEmpty() } ?: "Unknown Channel"
                    }

                    // Stream URL — ignore other comments
                    line.isNotEmpty() && !line.startsWith("#") -> {
                        // Ignore XML (EPG), JSON, whitespace, or lines without schemes
                        val isStream = !line.startsWith("<") && !line.startsWith("{") && !line.startsWith("[") && !line.contains(" ") &&
                            (URL_PATTERN.containsMatchIn(line) || (currentTitle != null && line.contains("://")))

                        if (isStream) {
                            // A stream with no preceding #EXTINF still gets the group
                            // "Uncategorised" and the name "Unknown Channel".
                            val group = currentGroup ?: "Uncategorised"
                            groupNames.add(group)
                            // The archive flag is 0 when catchup is absent or none, off or
                            // disabled, else 1; catchup-correction is read as hours and stored as
                            // seconds clamped to a day, so "-1.5" gives -5400 and "30" gives
                            // 86400.
                            channel.add(
                                Channel(
                                    streamId      = index,
                                    name          = currentTitle ?: "Unknown Channel",
                                    logoUrl       = currentTvgLogo,
                                    categoryId    = group,
                                    tvgId         = currentTvgId,
                                    num           = index,
                                    streamUrl     = line,
                                    tvArchive     = if (currentAttrs["catchup"]?.lowercase() !in listOf(null, "none", "off", "disabled")) 1 else 0,
                                    tvArchiveDuration = run {
                                        // Prefers catchup-days, then tvg-rec, then 1 day; rounding
                                        // up and clamping gives "2.5" → 3, "0" → 1 and "90" → 30.
                                        val rawDays = currentAttrs["catchup-days"]?.toDoubleOrNull()
                                            ?: currentAttrs["tvg-rec"]?.toDoubleOrNull()
                                            ?: 1.0
                                        kotlin.math.ceil(rawDays).toInt().coerceIn(1, 30)
                                    },
                                    catchupMode   = currentAttrs["catchup"]?.lowercase(),
                                    catchupSource = currentAttrs["catchup-source"],
                                    catchupCorrectionSeconds = (currentAttrs["catchup-correction"]?.toDoubleOrNull() ?: 0.0).let {
                                        (it * 3600).toLong().coerceIn(-86400L, 86400L)
                                    },
                                )
                            )
                            index++
                        }
                        // Runs after every non-comment line, accepted or not, so one #EXTINF feeds
                        // at most one stream; a bare URL after that still inherits the header
                        // attributes.
                        currentAttrs = globalAttrs // Reset for the next entry
                        currentTitle = null
                        currentTvgId = null
                        currentTvgLogo = null
                        currentGroup = null
                    }
                }
            }
        }

        // Categories keep first-seen order, and each id equals its name.
        val categories = groupNames.mapTo(ArrayList()) { name ->
            Category(categoryId = name, categoryName = name)
        }
        // Each header attribute is limited to 16 URLs, and this keeps the first 16 across all
        // headers.
        return ParseResult(channel, categories, epgUrls.take(16))
    }
}
