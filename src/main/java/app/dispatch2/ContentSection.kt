package app.dispatch2

/** The part of the app a launch returns to: the live channels or the add-on catalogues. */
enum class ContentSection {
    LIVE,
    ADDONS,
}
