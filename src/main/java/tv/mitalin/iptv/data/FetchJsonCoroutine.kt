/*
 * Downloads a provider JSON document with up to three attempts, rotating the User-Agent on each
 * attempt, and streams the first array it finds through readObjectArray, which gets the onChunk
 * callback, into a result list. Connection-limit, rate-limit and 5xx statuses, as well as any
 * exception, wait 1.5 s and then 3 s before the next attempt, while coroutine cancellation
 * propagates at once. After the last attempt, an XtreamException is rethrown as is, and any other
 * failure is wrapped with operationLabel.
 */
package tv.mitalin.iptv.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun XtreamClient.fetchJsonCoroutine(
    url: String,
    operationLabel: String,
    onChunk: (JsonReader) -> Any?
): ArrayList<Any> {
    // distinct() drops the configured agent if it equals a fallback, so the list may be shorter
    // than four. attempt % size still cycles, and with four entries only the first three are ever
    // used.
    val userAgents = listOf(
        userAgent.ifBlank { "IPTVSmartersPro" },
        "TiviMate/4.7.0 (Linux; Android 12)",
        "IPTVSmartersPlayer",
        "VLC/3.0.20 LibVLC/3.0.20"
    ).distinct()
    var lastException: Exception? = null

    for (attempt in 0 until 3) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.useCaches = false
            connection.connectTimeout = 25_000
            connection.readTimeout = 180_000
            connection.setRequestProperty("Accept-Charset", "UTF-8")
            connection.setRequestProperty("Accept-Encoding", "gzip")
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Each attempt opens a fresh connection and disconnects it on every exit path, so
            // nothing is reused between retries.
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("User-Agent", userAgents[attempt % userAgents.size])

            val code = connection.responseCode
            // Connection limits, rate limiting and server errors are retried after a growing delay.
            if (code == 403 || code == 509 || code == 429 || code in 500..504) {
                // Attempts 0 and 1 retry after 1,500 ms and 3,000 ms. Attempt 2 throws the
                // exception built for this status.
                val shouldRetry = attempt < 2
                lastException = when (code) {
                    403, 509 -> XtreamClient.XtreamException("Connection limit reached (HTTP $code). Another device may be active or your provider has restricted this connection.")
                    else -> XtreamClient.XtreamException("Provider returned HTTP error code $code")
                }
                connection.disconnect()
                if (shouldRetry) {
                    delay(1_500L * (attempt + 1))
                    continue
                }
                throw lastException
            }
            if (code !in 200..299) throw XtreamClient.XtreamException("Provider returned HTTP error code $code")

            // Only the first array is read. A top-level scalar, or an object with no array field,
            // returns this list empty.
            val result = ArrayList<Any>(2048)
            BufferedReader(
                InputStreamReader(openDecodedStream(connection), Charsets.UTF_8),
                8192
            ).use { br ->
                val reader = JsonReader(br).apply { isLenient = true }
                when (reader.peek()) {
                    JsonToken.BEGIN_ARRAY -> reader.readObjectArray(result, onChunk)
                    JsonToken.BEGIN_OBJECT -> {
                        reader.beginObject()
                        while (reader.hasNext()) {
                            reader.nextName()
                            // Array fields are tried in order until one adds entries to result,
                            // and later fields are then skipped. For example, if the first array
                            // is empty and the second is not, the second is the one used.
                            if (result.isEmpty() && reader.peek() == JsonToken.BEGIN_ARRAY) {
                                reader.readObjectArray(result, onChunk)
                            } else reader.skipValue()
                        }
                        reader.endObject()
                    }
                    else -> Unit
                }
            }
            connection.disconnect()
            return result
        } catch (e: Exception) {
            // kotlinx CancellationException is this same java.util.concurrent type, so
            // cancellation is never retried or wrapped.
            if (e is CancellationException) throw e
            lastException = e
            connection?.disconnect()
            if (attempt < 2) delay(1_500L * (attempt + 1))
        } catch (e: Throwable) {
            connection?.disconnect()
            throw e
        }
    }

    if (lastException is XtreamClient.XtreamException) throw lastException
    // Produces, for example, "<operationLabel> (SocketTimeoutException: Read timed out)".
    val reason = buildString {
        append(operationLabel)
        append(" (")
        append(lastException?.javaClass?.simpleName)
        append(": ")
        append(lastException?.message)
        append(")")
    }
    throw XtreamClient.XtreamException(reason)
}
