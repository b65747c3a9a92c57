package app.search

internal data class SearchDayKey(
    val isCatchup: Boolean,
    val dayLabel: String,
)
