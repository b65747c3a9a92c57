/*
 * Each constant is a one-argument function picked by its kind number. It formats a number's low
 * byte as two hex digits, returns a pair's first or second element or a throwable's cause, or
 * tests for an unrecognized-format or invalid-response-code exception.
 */
package tv.mitalin.iptv.util

import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException

enum class ErrorSelector(private val kind: Int) : (Any?) -> Any? {
    HEX_BYTE_FORMATTER(0),
    HEX_BYTE_FORMATTER_ALT(1),
    FIRST_OF_PAIR(2),
    SECOND_OF_PAIR(3),
    UNRECOGNIZED_FORMAT_CHECK(4),
    CAUSE_OF_THROWABLE(5),
    CAUSE_OF_THROWABLE_ALT(6),
    INVALID_RESPONSE_CHECK(7),
    CAUSE_OF_THROWABLE_FALLBACK(8),
    ;

    /**
     * The wrong argument type throws ClassCastException, except for kinds 4 and 7, which return
     * false. Kind 8 and any unlisted kind fall to else.
     */
    override fun invoke(t: Any?): Any? = when (kind) {
        // toByte keeps the low 8 bits, so 255 prints "ff" and 300 prints "2c".
        0 -> String.format("%02x", (t as Number).toByte())
        1 -> String.format("%02x", (t as Number).toByte())
        2 -> (t as Pair<*, *>).first
        3 -> (t as Pair<*, *>).second
        4 -> t is UnrecognizedInputFormatException
        5 -> (t as Throwable).cause
        6 -> (t as Throwable).cause
        7 -> t is HttpDataSource.InvalidResponseCodeException
        else -> (t as Throwable).cause
    }
}
