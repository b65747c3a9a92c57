/*
 * Pairs an output target and id with a mutable microsecond duration.
 */
package tv.mitalin.iptv.data

internal data class RemuxPart(val output: OutputTarget, val id: Long, var durationUs: Long = 0L)
