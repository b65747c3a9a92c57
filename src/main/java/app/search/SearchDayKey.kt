/*
 * Pairs a day label with a catch-up flag, compared by value.
 */
package app.search

data class SearchDayKey(
    val isCatchup: Boolean,
    val dayLabel: String,
)
