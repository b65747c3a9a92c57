package app.ui

/** The app's main sections, as the floating navigation bar and its section dialog show them. */
enum class NavigationTarget {
    LIVE,
    VOD,
    ADDONS,
    SERVERS,
    SPORTS,
}
