/*
 * Plain value holder: a label, an optional side and a millisecond timestamp.
 */
package app.sports.hub

data class ScoreFlash(val label: String, val side: String?, val untilMs: Long)
