package tv.mitalin.iptv.data

/**
 * The replacement [Redactor.redact] writes for one kind of match: a URL keeps its scheme and the
 * path words that say what it is (live, movie, xmltv.php...) with numeric ids shown as [ID] plus
 * their extension; an auth header keeps its scheme word; a credential keeps its key; an IPv4
 * address keeps its first three octets.
 */
class LogMessageFormatter private constructor(private val mode: Int) : (MatchResult) -> CharSequence {

    override fun invoke(match: MatchResult): CharSequence = when (mode) {
        URL -> maskUrl(match)
        BEARER -> match.groupValues[1] + " [TOKEN]"
        CREDENTIAL -> match.groupValues[1] + match.groupValues[2] + "=[REDACTED]"
        else -> match.groupValues[1] + ".x"
    }

    private fun maskUrl(match: MatchResult): String {
        val scheme = match.groupValues[1]
        val rest = match.groupValues[2]
        val path = rest.substringBefore('?').substringBefore('#')
        val segments = path.split('/')
        val out = StringBuilder(scheme).append("://[HOST]")
        // Xtream-style stream paths (/live/<user>/<pass>/<id>.ts) carry the login after their
        // category word.
        var credentialsLeft = 0
        for ((index, segment) in segments.withIndex()) {
            if (index == 0 || segment.isEmpty()) continue
            val lower = segment.lowercase()
            out.append('/')
            when {
                credentialsLeft > 0 && index < segments.size - 1 -> {
                    out.append("[CRED]")
                    credentialsLeft--
                }
                lower in Redactor.pathSegmentKeywords -> {
                    out.append(segment)
                    if (index == 1 && lower in Redactor.categoryKeywords) credentialsLeft = 2
                }
                Redactor.numericIdPattern.matches(segment) ->
                    out.append("[ID]").append(Redactor.fileExtensionPattern.find(segment)?.value.orEmpty())
                else -> out.append("[X]")
            }
        }
        if (rest.contains('?')) out.append("?[QUERY]")
        return out.toString()
    }

    companion object {
        private const val URL = 0
        private const val BEARER = 1
        private const val CREDENTIAL = 2
        private const val IP = 3

        @JvmField val URL_MODE = LogMessageFormatter(URL)
        @JvmField val BEARER_MODE = LogMessageFormatter(BEARER)
        @JvmField val CREDENTIAL_MODE = LogMessageFormatter(CREDENTIAL)
        @JvmField val IP_MODE = LogMessageFormatter(IP)
    }
}
