package app.epg2

/** The pane the catch-up history dialog shows: groups, the channels of a group, or a channel's programmes. */
enum class GuideMode {
    GROUPS,
    CHANNELS,
    PROGRAMMES,
}
