/*
 * Formats one byte as two lowercase hex digits; a byte of -1 gives "ff".
 */
package app.login

object HexByteFormatter {
    val HEX_FORMATTER: (Byte) -> String = { String.format("%02x", it) }
}
