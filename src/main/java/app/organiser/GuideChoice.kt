/*
 * Immutable value holding a tvgId, an optional sourceId and an integer offset.
 */
package app.organiser

data class GuideChoice(val tvgId: String, val sourceId: String?, val offset: Int)
