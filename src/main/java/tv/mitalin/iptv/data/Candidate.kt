package tv.mitalin.iptv.data

/**
 * Visible only inside this file; it pairs a url with its host.
 */
private data class Candidate(val url: String, val host: String)
