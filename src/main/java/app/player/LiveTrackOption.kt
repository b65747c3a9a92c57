/*
 * Holds a live track's title and an optional meta string.
 */
package app.player

data class LiveTrackOption(val title: String, val meta: String?)
