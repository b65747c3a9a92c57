/*
 * Lists the supported debrid providers, each with a stable id used in stored preference keys,
 * display text, a short badge and a hint on where its key comes from.
 */
package tv.mitalin.iptv.addon

enum class DebridProvider(
    val id: String,
    val displayName: String,
    val shortBadge: String,
    val tokenHint: String,
) {
    REAL_DEBRID(
        id = "realdebrid",
        displayName = "Real-Debrid",
        shortBadge = "RD",
        tokenHint = "API token from real-debrid.com/apitoken",
    ),
    TORBOX(
        id = "torbox",
        displayName = "TorBox",
        shortBadge = "TB",
        tokenHint = "API key from torbox.app/settings",
    ),
    PREMIUMIZE(
        id = "premiumize",
        displayName = "Premiumize",
        shortBadge = "PM",
        tokenHint = "API key from premiumize.me/account",
    ),
    ALLDEBRID(
        id = "alldebrid",
        displayName = "AllDebrid",
        shortBadge = "AD",
        tokenHint = "API key from alldebrid.com/apikeys",
    );

    companion object {
        /**
         * Trims the input and ignores case, so " TORBOX " matches TORBOX; null, blank or unknown
         * ids give null.
         */
        fun fromId(raw: String?): DebridProvider? = entries.firstOrNull { it.id.equals(raw?.trim(), ignoreCase = true) }
    }
}
