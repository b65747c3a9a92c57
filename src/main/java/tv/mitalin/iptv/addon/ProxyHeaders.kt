package tv.mitalin.iptv.addon

/** Headers a player must send with its requests. [request] may be null; keys are header names. */
data class ProxyHeaders(
    val request: Map<String, String>? = null,
)
