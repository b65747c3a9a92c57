/*
 * Bundles an HTTP status code with the body parsed as a JSON object.
 */
package app.remote

import org.json.JSONObject

data class HttpResponse(
    val statusCode: Int,
    val jsonBody: JSONObject,
)
