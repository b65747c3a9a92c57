package app.search

/** The type filter of the search screen; [label] is the chip text and the noun of the empty message. */
enum class SearchCategory(val label: String) {
    ALL("All"),
    GROUPS("Groups"),
    CHANNELS("Channels"),
    PROGRAMMES("Programmes"),
    CATCH_UP("Catch Up"),
}

typealias SearchType = SearchCategory
typealias SearchFilter = SearchCategory
typealias EventDialog = SearchCategory
