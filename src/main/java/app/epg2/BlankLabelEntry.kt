/*
 * Holds a label's full text together with its full width.
 */
package app.epg2

internal data class BlankLabelEntry(val fullText: String, val fullWidth: Float)
