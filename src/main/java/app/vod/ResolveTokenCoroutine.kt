package app.vod

/**
 * Calls [MetaLookup.fetchJsonBody] for [apiToken].
 */
suspend fun resolveToken(apiToken: String): Any? {
    // This adds no timeout or dispatcher switch. delayedToken adds the timeout.
    return MetaLookup.fetchJsonBody(apiToken)
}
