/*
 * One day's key and label, plus its first programme's index.
 */
package app.epg2

data class DayEntry(val key: String, val label: String, val firstProgrammeIndex: Int)
