package app.home.channels

/** How the phone live TV screen is laid out: groups, channels and preview side by side or stacked. */
enum class LayoutMode {
    COMPACT,
    TWO_PANE,
    THREE_PANE,
}
