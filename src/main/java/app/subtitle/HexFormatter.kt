/*
 * Declares the 4 MiB byte limit that the subtitle reading checks use.
 */
package app.subtitle

internal const val MAX_SUBTITLE_FILE_BYTES = 4 * 1024 * 1024
