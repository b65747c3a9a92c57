package app.player

/** Where a channel switch in the player came from. */
enum class TuneSource {
    IN_ACTIVE_GROUP,
    GUIDE_OVERLAY,
    PLAYER_RECENT_STRIP,
    SEARCH_OVERLAY,
}
