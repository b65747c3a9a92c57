/*
 * Holds one parsed HTTP request as method, path, query, headers and raw body bytes, and
 * parseBodyAsJson turns the body into JSON on demand.
 */
package app.remote

import org.json.JSONObject
import java.util.LinkedHashMap

// ────────────────────────────────────────────────────────────────────────────
// HTTP server models
// ────────────────────────────────────────────────────────────────────────────

data class ParsedHttpRequest(
    val method: String,
    val path: String,
    val queryParams: LinkedHashMap<String, String>,
    val headers: LinkedHashMap<String, String>,
    val body: ByteArray,
) {
    /**
     * An empty body and any parse failure both yield null, so callers cannot tell a missing body
     * from malformed JSON.
     */
    fun parseBodyAsJson(): JSONObject? = try {
        if (body.isEmpty()) null else JSONObject(String(body, Charsets.UTF_8))
    } catch (e: Throwable) {
        null
    }
}
