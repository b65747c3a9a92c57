/*
 * Pairs an entry name with its raw byte content as one value.
 */
package tv.mitalin.iptv.data

data class ArchiveEntry(val name: String, val bytes: ByteArray)
