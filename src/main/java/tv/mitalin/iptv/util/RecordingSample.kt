/*
 * One extracted sample's track type, microsecond timestamp, buffer flags and bytes.
 */
package tv.mitalin.iptv.util

data class RecordingSample(
    val type: Int,
    val timeUs: Long,
    val flags: Int,
    val data: ByteArray
)
