/*
 * Reduces channel names to lowercase ASCII words or token lists and ranks candidate names against
 * a query with tiered scores: exact, prefix, substring, then token overlap, plus a preference
 * bonus. cleanChannelName removes affixes, separators and noiseWords tags. normalizeWords and
 * tokenize both split words using normalizeChar's zero-char sentinel.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.util.DisplayHelper

object ChannelNameMatcher {
    val noiseWords = setOf(
        "us",
        "usa",
        "uk",
        "au",
        "aus",
        "ca",
        "can",
        "nz",
        "ie",
        "de",
        "fr",
        "es",
        "it",
        "nl",
        "eu",
        "hd",
        "fhd",
        "uhd",
        "4k",
        "8k",
        "sd",
        "hevc",
        "h265",
        "h264",
        "raw",
        "vip",
        "60fps",
        "50fps",
        "backup",
        "alt"
    )

    /**
     * Splits names on whitespace, colons, pipes, slashes, brackets, parentheses and bullet characters.
     */
    val separatorPattern = Regex("[\\s:|/\\[\\]()•·]+")

    /**
     * Groups "A-B" strings into a map from A to its set of B values, so {"42-7","42-9"} gives 42
     * -> {7, 9}. Entries that fail to parse are skipped.
     */
    fun indexNumericPairs(values: Set<String>): Map<Long, Set<Int>> {
        if (values.isEmpty()) return emptyMap()
        val index = HashMap<Long, HashSet<Int>>()
        for (value in values) {
            // The search starts at index 1 so a leading minus stays with the first number. The
            // check below rejects a dash that is first or last.
            val separator = value.indexOf('-', 1)
            if (separator <= 0 || separator >= value.lastIndex) continue
            val contentId = value.substring(0, separator).toLongOrNull() ?: continue
            val day = value.substring(separator + 1).toIntOrNull() ?: continue
            index.getOrPut(contentId) { HashSet() }.add(day)
        }
        return index
    }

    fun normalizeChar(c: Char): Char = when {
        c in 'a'..'z' || c in '0'..'9' -> c
        // ASCII uppercase is 32 below lowercase, so 'A' + 32 is 'a'. Every other character,
        // including non-ASCII letters, maps to the zero-char sentinel.
        c in 'A'..'Z' -> c + 32
        else -> '\u0000'
    }

    fun cleanChannelName(
        rawName: String,
        affixes: List<String>,
        extraAffixes: List<String>
    ): String {
        val stripped = DisplayHelper.stripAffixes(affixes, extraAffixes, rawName)
        val working = stripped.ifBlank { rawName.trim() }
        if (working.isEmpty()) return ""
        val tokens = working.split(separatorPattern)
            .filter { it.isNotBlank() }
            .filterNot { it.lowercase() in noiseWords }
        // If every token is noise or a single character, as in "US | HD", the unsplit working text
        // is returned instead of an empty or one-letter name.
        if (tokens.isNotEmpty() && tokens.any { it.length >= 2 }) {
            return tokens.joinToString(" ")
        }
        return working
    }

    /**
     * Lowercases ASCII letters and digits and collapses each run of other characters into one
     * space, with no leading or trailing space. '&' becomes the word "and", so "Tom & Jerry!"
     * gives "tom and jerry".
     */
    fun normalizeWords(raw: String): String {
        val length = raw.length
        if (length == 0) return ""
        val builder = StringBuilder(length + 8)
        var pendingSpace = false
        for (i in 0 until length) {
            val ch = raw[i]
            val normalized = normalizeChar(ch)
            if (normalized != '\u0000') {
                if (pendingSpace && builder.isNotEmpty()) builder.append(' ')
                pendingSpace = false
                builder.append(normalized)
            } else if (ch == '&') {
                if (builder.isNotEmpty()) builder.append(' ')
                builder.append("and")
                pendingSpace = true
            } else if (builder.isNotEmpty()) {
                pendingSpace = true
            }
        }
        return builder.toString()
    }

    fun scoreMatch(
        cleanedQuery: String,
        candidateName: String,
        queryTokens: List<String>,
        preferred: Boolean
    ): Int {
        val candidateNormalized = normalizeWords(candidateName)
        if (candidateNormalized.isEmpty()) return 0
        if (cleanedQuery.isEmpty() && queryTokens.isEmpty()) {
            return if (preferred) 200 else 50
        }
        val baseScore = when {
            candidateNormalized == cleanedQuery -> 1000
            // Prefix matching works both ways: query "sky" scores 600 against "sky sports", and so
            // does query "sky sports 1".
            cleanedQuery.length >= 2 &&
                (candidateNormalized.startsWith(cleanedQuery) || cleanedQuery.startsWith(candidateNormalized)) -> 600
            candidateNormalized.contains(cleanedQuery) && cleanedQuery.length >= 3 -> 450
            else -> {
                // If all 3 query tokens are found the score is 400 + 3*20 = 460. If only 2 of 3
                // are found it is 2*100 = 200.
                if (queryTokens.isEmpty()) return 0
                val tokens = tokenize(candidateName)
                val matchCount = queryTokens.count { token ->
                    token in tokens || candidateNormalized.contains(token)
                }
                if (matchCount == 0) {
                    return 0
                }
                if (matchCount == queryTokens.size) {
                    400 + matchCount * 20
                } else {
                    matchCount * 100
                }
            }
        }
        return baseScore + if (preferred) 150 else 0
    }

    fun tokenize(raw: String): List<String> {
        val length = raw.length
        if (length == 0) return emptyList()
        val tokens = ArrayList<String>(6)
        val tokenBuilder = StringBuilder(minOf(length, 24))
        // Running to length inclusive adds one trailing sentinel, which flushes the last token.
        for (i in 0..length) {
            val ch = if (i < length) normalizeChar(raw[i]) else '\u0000'
            if (ch != '\u0000') {
                tokenBuilder.append(ch)
            } else if (tokenBuilder.isNotEmpty()) {
                val len = tokenBuilder.length
                // Tokens shorter than 2 are dropped unless they are a single digit, and repeats
                // are skipped, so "Sky 1 & A Sky" gives [sky, 1].
                if (len >= 2 || (len == 1 && tokenBuilder[0] in '0'..'9')) {
                    val token = tokenBuilder.toString()
                    if (token !in tokens) tokens.add(token)
                }
                tokenBuilder.setLength(0)
            }
        }
        return tokens
    }
}
