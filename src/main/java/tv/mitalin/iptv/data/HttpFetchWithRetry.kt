/*
 * Fetches a text body by walking a list of candidate URLs derived from the client's backup hosts
 * and applying per-attempt retry rules. Each failure is recorded in lastErr, and the outer loop
 * reads that error to decide whether to try the next candidate. The client is read for hosts, user
 * agent and stream decoding, and is written only when a non-first candidate succeeds.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.delay
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * Downloads text content from [url], trying each candidate host in turn.
 * The first candidate gets up to 3 attempts, later ones a single attempt;
 * HTTP 429 / 500-504 and network errors are retried after a growing delay.
 * Connection-limit errors (403 / 509 / 511 and similar messages) stop the
 * rotation immediately.
 */
internal class HttpFetchWithRetry(
    private val client: XtreamClient,
    private val url: String
) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun fetch(): String {
        val candidates =
            if (client.backupHosts.isNotEmpty()) {
                IptvSettings.buildStreamCandidates(url, client.backupHosts).ifEmpty {
                    listOf(Candidate(url, IptvSettings.extractOrigin(url) ?: ""))
                }
            } else {
                listOf(Candidate(url, runCatching { URI(url).authority?.let { a -> URI(url).scheme?.let { "$it://$a" } ?: a } }.getOrNull() ?: ""))
            }

        val uas = mutableListOf(
            client.userAgent.ifBlank { "IPTVSmartersPro" },
            "TiviMate/4.7.0 (Linux; Android 12)",
            "IPTVSmartersPlayer",
            "VLC/3.0.20 LibVLC/3.0.20"
        )
        var lastErr: Exception? = null

        for ((idx, candidate) in candidates.withIndex()) {
            // With three attempts, the user agents tried in order are the client's own, then the
            // next two in the list.
            val maxAttempts = if (idx == 0) 3 else 1

            for (attempt in 0 until maxAttempts) {
                var conn: HttpURLConnection? = null
                try {
                    conn = URL(candidate.url).openConnection() as HttpURLConnection
                    conn.apply {
                        requestMethod = "GET"; useCaches = false
                        connectTimeout = 25_000; readTimeout = 90_000
                        setRequestProperty("Accept-Charset", "UTF-8")
                        setRequestProperty("Accept-Encoding", "gzip")
                        setRequestProperty("Cache-Control", "no-cache")
                        setRequestProperty("Connection", "close")
                        setRequestProperty("User-Agent", uas[attempt % uas.size])
                    }

                    val status = conn.responseCode
                    if (status !in 200..299) {
                        // A 403 or 509 is thrown here, but the catch below also catches it and
                        // breaks, because its message contains "403" or "509".
                        if (status == 403 || status == 509 || status == 429 || status in 500..504) {
                            val isLimit = status == 403 || status == 509
                            val error = if (isLimit) {
                                XtreamClient.XtreamException(
                                    "Connection limit reached (HTTP $status). " +
                                        "Another device may be active or your provider " +
                                        "has restricted this connection."
                                )
                            } else {
                                XtreamClient.XtreamException("Provider returned HTTP error code $status")
                            }
                            conn.disconnect()
                            if (isLimit) throw error
                            lastErr = error
                            // A retryable status on the last attempt leaves the loop without
                            // waiting.
                            if (attempt >= maxAttempts - 1) break
                            // Waits 1200 ms after the first attempt and 2400 ms after the second.
                            delay((attempt + 1) * 1200L)
                            continue
                        }
                        // This is caught below and retried like a network error unless its message
                        // matches a limit keyword; a 511 does match through "511".
                        throw XtreamClient.XtreamException("Provider returned HTTP error code $status")
                    }

                    // The client's base URL changes only when a fallback host answers, so later
                    // requests go straight to it.
                    if (idx > 0 && candidate.host.isNotBlank()) {
                        client.resolvedBaseUrl = candidate.host
                    }

                    val body = BufferedReader(InputStreamReader(
                        client.openDecodedStream(conn),
                        Charsets.UTF_8
                    ), 8192).use { it.readText() }
                    conn.disconnect()
                    return body
                } catch (error: Exception) {
                    // Rethrowing keeps coroutine cancellation from being recorded as a retryable
                    // failure.
                    if (error is CancellationException) throw error
                    lastErr = error
                    val msg = error.message?.lowercase() ?: ""
                    val isLimitExceeded =
                        "403" in msg || "509" in msg || "511" in msg ||
                            "connection limit" in msg || "max connections" in msg ||
                            "too many" in msg
                    if (isLimitExceeded) { conn?.disconnect(); break }
                    if (attempt == maxAttempts - 1) { conn?.disconnect(); break }
                    conn?.disconnect()
                    delay((attempt + 1) * 1200L)
                }
            }

            // Stop rotating hosts once a connection-limit error was seen.
            val lastMsg = lastErr?.message?.lowercase() ?: continue
            // The same keyword test as in the catch, applied to the last error, stops the outer
            // loop so no further hosts are tried after a limit error.
            if ("403" in lastMsg || "509" in lastMsg || "511" in lastMsg ||
                "connection limit" in lastMsg || "max connections" in lastMsg ||
                "too many" in lastMsg
            ) {
                break
            }
        }

        // Provider errors are rethrown as they are, and anything else is wrapped with its class
        // name and message.
        throw if (lastErr is XtreamClient.XtreamException) {
            lastErr
        } else {
            XtreamClient.XtreamException(
                "Network failure: ${lastErr?.javaClass?.simpleName} - ${lastErr?.message}"
            )
        }
    }

}
