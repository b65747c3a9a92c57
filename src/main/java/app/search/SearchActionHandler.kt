package app.search

/** A click callback of a search results row; the row hands its item or value. */
typealias SearchActionHandler = (Any) -> Unit

typealias MobileSearchResultsAdapter = SearchResultsAdapter
