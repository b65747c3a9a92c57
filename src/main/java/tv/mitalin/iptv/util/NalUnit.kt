package tv.mitalin.iptv.util

/**
 * Represents a single NAL unit with its payload and header bytes.
 */
internal data class NalUnit(
    val type: Int,
    val payload: ByteArray,
    val hasFourBytePrefix: Boolean,
    val headerBytes: ByteArray
)
