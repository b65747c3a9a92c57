package tv.mitalin.iptv.data

import okhttp3.OkHttpClient
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Reads a bounded excerpt of an M3U source for explicit user checks. Inspection stops at 128 KiB;
 * playback is not checked and nothing that is read gets persisted.
 */
internal object PlaylistProbe {

    /**
     * 128 * 1024 = 131072 bytes. readCapped returns up to one byte more, which is how a longer
     * source is detected.
     */
    private const val MAX_BYTES = 128 * 1024
    private const val TIMEOUT_SECONDS = 8L

    /** Probe client that does not follow redirects. */
    val noRedirectClient: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    internal val client: OkHttpClient by lazy { HttpClientFactory.AUTH_CLIENT() as OkHttpClient }

    fun checkPlaylist(stream: InputStream): String {
        val data = stream.readCapped(MAX_BYTES)
        // Drops the extra detection byte. For a 200 KiB source, 131073 bytes are read and 131072
        // are decoded.
        val prefix = data.copyOf(minOf(data.size, MAX_BYTES))
        val text = prefix.toString(Charsets.UTF_8)
        // Leading whitespace is ignored, so an HTML or XML reply is reported before any M3U
        // parsing.
        if (text.trimStart().startsWith("<")) return "The source returned markup instead of an M3U playlist."
        // A sample cut at the limit may end in a partial line, which is dropped.
        val lines = if (data.size > MAX_BYTES) text.dropLastPartial() else text
        return when {
            M3uParser.parse(lines.toByteArray(Charsets.UTF_8).inputStream()).channels.isNotEmpty() ->
                "Found playable entries in the M3U sample. Playback was not checked."
            data.size > MAX_BYTES -> "No playable entries found within the check limit."
            else -> "The M3U contained no playable entries."
        }
    }

    /** Reads at most 128 KiB + 1 byte of [stream], the limit [checkPlaylist] applies. */
    fun readCapped(stream: InputStream): ByteArray = stream.readCapped(MAX_BYTES)

    /** Reads at most [maxBytes] + 1 bytes, so callers can tell whether the source was longer. */
    private fun InputStream.readCapped(maxBytes: Int): ByteArray = ByteArrayOutputStream().use { out ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // The loop stops once maxBytes + 1 bytes are held or the stream ends.
        while (out.size() <= maxBytes) {
            // Each read is limited to the remaining room, so the result never exceeds maxBytes +
            // 1.
            val read = read(buffer, 0, minOf(buffer.size, maxBytes + 1 - out.size()))
            if (read <= 0) break
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    }

    /**
     * If there is no newline, the result is empty and the sample parses to no entries.
     */
    private fun String.dropLastPartial(): String =
        substringBeforeLast('\n', "")
}
