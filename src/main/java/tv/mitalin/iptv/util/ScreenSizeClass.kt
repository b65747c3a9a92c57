package tv.mitalin.iptv.util

/** Window width classes, by the Material breakpoints DisplayHelper.getWindowSizeClass uses. */
enum class ScreenSizeClass {
    COMPACT,
    MEDIUM,
    EXPANDED,
}
