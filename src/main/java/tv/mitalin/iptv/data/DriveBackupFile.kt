/*
 * Holds one backup file's id, optional name and modified time, and byte size.
 */
package tv.mitalin.iptv.data

data class DriveBackupFile(val id: String, val name: String?, val modifiedTime: String?, val sizeBytes: Long)
