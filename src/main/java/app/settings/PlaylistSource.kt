package app.settings

/**
 * The kinds of playlist the add-playlist dialog offers, in its chooser's order. [type] is the
 * PlaylistEntity.type stored for it: 0 Xtream, 1 M3U address, 2 local file, 3 Stalker portal.
 */
enum class PlaylistSource(val title: String, val description: String, val type: Int) {
    XTREAM("Xtream Codes", "Server address, username and password from your provider", 0),
    M3U("M3U playlist URL", "A web address of an M3U or M3U8 playlist", 1),
    STALKER("Stalker Portal", "Portal address and the MAC address registered with your provider", 3),
    LOCAL("Local file", "An M3U file stored on this device", 2),
}
