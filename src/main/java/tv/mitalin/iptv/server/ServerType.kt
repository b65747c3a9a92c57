package tv.mitalin.iptv.server

/**
 * fromId looks entries up by id, so each id must stay distinct.
 */
enum class ServerType(val id: String, val displayName: String) {

    JELLYFIN("jellyfin", "Jellyfin"),
    EMBY("emby", "Emby"),
    PLEX("plex", "Plex"),
    ;

    companion object {
        /** The [ServerType] whose [id] equals [value] ignoring case, or [JELLYFIN] when unknown. */
        fun fromId(value: String): ServerType = entries.find { it.id.equals(value, ignoreCase = true) }

            ?: JELLYFIN
    }
}
