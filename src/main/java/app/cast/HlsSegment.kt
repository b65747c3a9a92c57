/*
 * Holds one HLS segment's sequence number, duration in seconds, and bytes.
 */
package app.cast

data class HlsSegment(
	val sequence: Long,
	val durationSec: Double,
	val bytes: ByteArray,
);
