/*
 * Turns raw IPTV channel names into a comparable identity and uses it to collect alternative
 * sources for a channel. parseRawName reads quality, codec, frame-rate, backup, timeshift and
 * region markers from the raw text, strips numbering, country and label prefixes and quality tags,
 * then folds the rest into a lowercase, accent-free canonical key. findMatchingChannels parses the
 * target and each channel the same way, keeps the current channel plus channels sharing the key or
 * a strict tvg-id match, sorts them and trims to a limit. The object holds only precompiled
 * patterns and a lookup map, so calls share no mutable state.
 */
package tv.mitalin.iptv.data

import java.text.Normalizer
import tv.mitalin.iptv.data.model.Channel

object ChannelNameNormalizer {

    /**
     * Strips a leading channel number of up to four digits followed by '.', '-', '|' or ':', so
     * "101 - BBC One" becomes "BBC One".
     */
    private val numberPrefix = Regex("^\\s*\\d{1,4}\\s*[\\.\\-\\|:]\\s*")
    /**
     * Matches one leading country, language or package tag plus its separator. parseRawName
     * applies it repeatedly, so "[UK] VIP: Fox" loses "[UK] " on the first pass and "VIP: " on the
     * second, leaving "Fox".
     */
    private val countryPrefix = Regex(
        "^[\\s\\|\\[\\(\\-\u2022\u00bb>]*?(?:[A-Z]{2}\\s*[-|:]\\s*)?(?:UK|US|USA|CA|CAN|AU|AUS|NZ|IE|IRL|DE|FR|ES|IT|PT|NL|BE|CH|AT|SE|NO|DK|FI|PL|TR|GR|RO|BG|HR|RS|CZ|SK|HU|AR|BR|MX|CO|CL|PE|ZA|IN|PK|BD|AE|SA|EG|MA|DZ|TN|IL|LATAM|LATINO|ARABIC|EURO|EU|INT|VIP|PPV|24/7|EN|ENG|SP|ESP|FR|DE|IT|PT|NL|AR|TR)\\s*(?:[\\|:\\-\\/\\\u2022\\\u00bb\\>\\]\\)]+|\\s+-\\s+)\\s*",
        RegexOption.IGNORE_CASE
    )
    /**
     * Spelled digits are swapped only when they form a whole token of the normalised name, so
     * "one" becomes "1" but "someone" stays.
     */
    private val numberWords = mapOf(
        "one" to "1",
        "two" to "2",
        "three" to "3",
        "four" to "4",
        "five" to "5",
        "six" to "6",
        "seven" to "7",
        "eight" to "8",
        "nine" to "9"
    )
    /**
     * Matches a category label of up to ten characters ending in '|', ':', '»' or '>', such as
     * "Sports | ". It is applied only when the name contains '|' or '»'.
     */
    private val labelPrefix = Regex("^[A-Za-z0-9\\s/&\\.\\-]{1,10}\\s*[\\|:\\\u00bb\\>]\\s*")
    private val bracketTags = Regex("[\\[\\(\\{]([^\\]\\)\\}]*)[\\]\\)\\}]")
    /**
     * Captures a standalone "+N" offset from 1 to 99, optionally followed by h, hr or hrs, such as
     * "+1" or "+2 hrs".
     */
    private val timeShift = Regex("(?:^|\\s)(\\+[1-9]\\d?\\s*(?:h|hr|hrs)?)(?=\\s|$)", RegexOption.IGNORE_CASE)
    private val regionPattern = Regex("\\b(east|west|pacific|central|mountain)\\b", RegexOption.IGNORE_CASE)
    private val backupPattern = Regex("\\b(backup|bkup|bkp|bk|alt|alternative|reserve|mirror)\\b", RegexOption.IGNORE_CASE)
    private val fourKPattern = Regex("\\b(4k|uhd|2160p)\\b", RegexOption.IGNORE_CASE)
    private val uhdPattern = Regex("\\buhd\\b", RegexOption.IGNORE_CASE)
    private val fourKOnlyPattern = Regex("\\b(4k|2160p)\\b", RegexOption.IGNORE_CASE)
    private val fhdPattern = Regex("\\b(fhd|1080p|1080i|full\\s*hd)\\b", RegexOption.IGNORE_CASE)
    private val hdPattern = Regex("\\b(hd|720p)\\b", RegexOption.IGNORE_CASE)
    private val sdPattern = Regex("\\b(sd|576p|480p|lq|low)\\b", RegexOption.IGNORE_CASE)
    private val hevcPattern = Regex("\\b(hevc|h\\.?265)\\b", RegexOption.IGNORE_CASE)
    private val rawPattern = Regex("\\b(raw)\\b", RegexOption.IGNORE_CASE)
    private val fps60Pattern = Regex("\\b(60\\s*fps|60\\s*hz|59\\.94\\s*fps)\\b", RegexOption.IGNORE_CASE)
    private val fps50Pattern = Regex("\\b(50\\s*fps|50\\s*hz)\\b", RegexOption.IGNORE_CASE)
    /**
     * Lists the words removed from the display name. It overlaps the scoring patterns but also
     * holds unscored words such as avc, h264, hq and multi.
     */
    private val qualityTagPattern = Regex(
        "\\b(4k|uhd|2160p|fhd|1080p|1080i|full\\s*hd|hd|720p|sd|576p|480p|hevc|h\\.?265|avc|h\\.?264|raw|60\\s*fps|50\\s*fps|60\\s*hz|50\\s*hz|backup|bkup|bkp|alt|alternative|vip|hq|lq|multi)\\b",
        RegexOption.IGNORE_CASE
    )
    private val whitespacePattern = Regex("\\s+")
    /**
     * Keeps '+' so that a timeshift such as "+1" survives as its own token in the canonical key.
     */
    private val nonAlnumPattern = Regex("[^a-z0-9\\+]+")
    private val edgeTrimPattern = Regex("^[\\s\\-\\|:/\u2022\u00b7\\.]+|[\\s\\-\\|:/\u2022\u00b7\\.]+$")

    /**
     * The score starts from a resolution tier, adds codec and frame-rate bonuses and subtracts a
     * backup penalty. For example, "ESPN FHD HEVC 60fps backup" gives 300 + 25 + 15 - 30 = 310
     * with badges FHD, HEVC and 60FPS.
     */
    fun parseRawName(rawName: String): ChannelIdentity {
        if (rawName.isBlank()) {
            // A blank name yields an empty key and the neutral score 250, which is the same score
            // a name with no resolution tag gets.
            return ChannelIdentity("", rawName, "", "", 250, emptyList(), false)
        }

        val badges = mutableListOf<String>()
        val hasFourK = fourKPattern.containsMatchIn(rawName)
        val hasFhd = fhdPattern.containsMatchIn(rawName)
        val hasHd = hdPattern.containsMatchIn(rawName)
        val hasSd = sdPattern.containsMatchIn(rawName)

        // Only the highest tier found counts, checked from 4K down, so "HD 1080p" scores as FHD
        // (300) and gets one badge.
        var score = when {
            hasFourK -> {
                badges.add(
                    when {
                        fourKOnlyPattern.containsMatchIn(rawName) -> "4K"
                        uhdPattern.containsMatchIn(rawName) -> "UHD"
                        else -> "4K"
                    }
                )
                400
            }
            hasFhd -> {
                badges.add("FHD")
                300
            }
            hasHd -> {
                badges.add("HD")
                200
            }
            hasSd -> {
                badges.add("SD")
                100
            }
            else -> 250
        }
        if (rawPattern.containsMatchIn(rawName)) {
            score += 20
            badges.add("RAW")
        }
        if (hevcPattern.containsMatchIn(rawName)) {
            score += 25
            badges.add("HEVC")
        }
        // A 60 fps tag takes precedence over a 50 fps tag. Both give the same bonus, and only one
        // badge is added.
        if (fps60Pattern.containsMatchIn(rawName)) {
            score += 15
            badges.add("60FPS")
        } else if (fps50Pattern.containsMatchIn(rawName)) {
            score += 15
            badges.add("50FPS")
        }

        val isBackup = backupPattern.containsMatchIn(rawName)
        if (isBackup) {
            score -= 30
        }

        // Only the first "+N" match is used, with spaces and hour suffixes removed, so "+2 hrs"
        // becomes "+2".
        val timeShiftToken = timeShift.find(rawName)
            ?.groupValues
            ?.getOrNull(1)
            ?.lowercase()
            ?.replace(" ", "")
            ?.replace("hrs", "")
            ?.replace("hr", "")
            ?.replace("h", "")
            .orEmpty()

        val regionToken = regionPattern.find(rawName)
            ?.groupValues
            ?.getOrNull(1)
            ?.lowercase()
            .orEmpty()

        var cleaned = rawName.trim()
        cleaned = cleaned.replaceFirst(numberPrefix, "")
        // Repeats the country strip until the text stops changing, because names may stack several
        // tags.
        while (true) {
            val next = cleaned.replaceFirst(countryPrefix, "")
            if (next == cleaned) break
            cleaned = next
        }
        if ('|' in cleaned || '\u00bb' in cleaned) {
            cleaned = cleaned.replaceFirst(labelPrefix, "")
        }
        // A bracketed part keeps its words, spaced off from their neighbours.
        cleaned = bracketTags.replace(cleaned) { " ${it.groupValues[1]} " }
        cleaned = qualityTagPattern.replace(cleaned, " ")
        cleaned = whitespacePattern.replace(cleaned, " ")
        cleaned = edgeTrimPattern.replace(cleaned, "").trim()
        // If stripping removes everything, as with a name that is only "HD", the trimmed raw name
        // is used instead, so the key is not left empty.
        if (cleaned.isEmpty()) {
            cleaned = rawName.trim()
        }

        // Decomposing to NFD and dropping combining marks removes accents. '&' becomes "and", and
        // every other symbol except '+' splits tokens, so "Télé & Co" keys as "tele and co".
        val normalizedCore = Normalizer.normalize(cleaned, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .lowercase()
            .replace("&", " and ")
            .replace(nonAlnumPattern, " ")
            .trim()
            .split(whitespacePattern)
            .filter { it.isNotEmpty() }
            .map { token -> numberWords[token] ?: token }
            .joinToString(" ")

        // Timeshift and region feed keep otherwise equal names apart.
        val canonicalBuilder = StringBuilder(normalizedCore)
        // The timeshift check is a substring test on the core, while the region check below
        // compares whole tokens.
        if (timeShiftToken.isNotEmpty() && !normalizedCore.contains(timeShiftToken)) {
            canonicalBuilder.append("|ts:").append(timeShiftToken)
        }
        // For example, "HBO East" keys as "hbo east" with no "|rg:" part, because "east" is
        // already a token of the core.
        if (regionToken.isNotEmpty() && !normalizedCore.split(whitespacePattern).contains(regionToken)) {
            canonicalBuilder.append("|rg:").append(regionToken)
        }
        val canonicalKey = canonicalBuilder.toString()

        return ChannelIdentity(
            canonicalKey = canonicalKey,
            cleanedDisplayName = cleaned,
            timeshiftToken = timeShiftToken,
            regionFeedToken = regionToken,
            qualityScore = score,
            badges = badges,
            isBackup = isBackup
        )
    }

    /**
     * Collects the current entry, entries whose canonical key equals the target's, and entries
     * with the target's tvg-id plus the same timeshift and region tokens.
     */
    fun findMatchingChannels(
        targetChannelName: String,
        playlistId: Long,
        streamId: Int,
        targetTvgId: String?,
        allChannels: List<Channel>,
        playlistLabels: Map<Long, String>,
        limit: Int
    ): List<SourceCandidate> {
        val target = parseRawName(targetChannelName)
        val normalizedTargetTvg = targetTvgId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val candidates = mutableListOf<SourceCandidate>()
        // Entries are identified by playlistId and streamId, and only the first of any repeated
        // pair is considered.
        val dedupe = HashSet<String>()
        allChannels.forEach { channel ->
            val dedupeKey = "${channel.playlistId}-${channel.streamId}"
            if (!dedupe.add(dedupeKey)) return@forEach
            val isCurrent = channel.playlistId == playlistId && channel.streamId == streamId
            val parsed = parseRawName(channel.name)
            // An empty target key never counts as a match, so names that reduce to nothing do not
            // pull in each other.
            val sameCanonical = target.canonicalKey.isNotEmpty() && parsed.canonicalKey == target.canonicalKey
            // This is checked only when the keys differ. The trimmed, lowercased tvg-ids must be
            // equal, and the target's must be non-empty.
            val sameTvgStrict =
                !sameCanonical &&
                normalizedTargetTvg != null &&
                channel.tvgId?.trim()?.lowercase() == normalizedTargetTvg &&
                parsed.timeshiftToken == target.timeshiftToken &&
                parsed.regionFeedToken == target.regionFeedToken
            if (!isCurrent && !sameCanonical && !sameTvgStrict) return@forEach

            // The label comes from the playlist map first, then from a non-blank sourceLabel on
            // the channel, and otherwise is an empty string.
            val label = playlistLabels[channel.playlistId]
                ?: channel.sourceLabel?.takeIf { it.isNotBlank() }
                ?: ""
            candidates.add(
                SourceCandidate(
                    channel = channel,
                    cleanedName = parsed.cleanedDisplayName.ifBlank { channel.name },
                    rawName = channel.name,
                    playlistLabel = label,
                    badges = parsed.badges,
                    qualityScore = parsed.qualityScore,
                    isCurrent = isCurrent
                )
            )
        }

        val ordered = candidates.sortedWith(PlaylistNameComparator(playlistId))
        if (ordered.size <= limit) return ordered
        val trimmed = ordered.take(limit).toMutableList()
        // Keep the current channel in the result even when it falls past the limit.
        if (trimmed.none { it.isCurrent }) {
            val current = ordered.firstOrNull { it.isCurrent } ?: return trimmed
            // With limit 3 and the current entry sorted fifth, the result is the first two entries
            // followed by the current one.
            trimmed[trimmed.lastIndex] = current
        }
        return trimmed
    }
}
