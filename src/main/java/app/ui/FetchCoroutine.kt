package app.ui

import tv.mitalin.iptv.data.LookupClient

/** Runs a lookup for the two captured strings on a default-configured client and returns its result. */
class FetchCoroutine(
    val text: String,
    val prefs: String,
) {
    /**
     * Each call builds a new client; exceptions from lookup reach the caller.
     */
    suspend operator fun invoke(): Any? = LookupClient().lookup(text, prefs)
}
