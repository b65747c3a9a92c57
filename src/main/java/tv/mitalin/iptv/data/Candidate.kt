package tv.mitalin.iptv.data

/**
 * A stream url with the host it points at.
 */
data class Candidate(val url: String, val host: String)
