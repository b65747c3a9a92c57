/*
 * Holds a parsed channel reference across playlists: the web playlist id, plus an optional stream
 * id and fingerprint. Two instances are equal only when all three fields match, with null matching
 * null, and hashCode combines the same fields in the same order.
 */
package tv.mitalin.iptv.data

class ParsedCrossPlaylistChannelId(val streamId: Int?, val webPlaylistId: String, val fingerprint: String?) {
    override fun toString(): String {
        return "ParsedCrossPlaylistChannelId(webPlaylistId=$webPlaylistId, streamId=$streamId, fingerprint=$fingerprint)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ParsedCrossPlaylistChannelId) return false
        if (webPlaylistId != other.webPlaylistId) return false
        if (streamId != other.streamId) return false
        if (fingerprint != other.fingerprint) return false
        return true
    }

    override fun hashCode(): Int {
        var result = webPlaylistId.hashCode()
        result = 31 * result + (streamId?.hashCode() ?: 0)
        result = 31 * result + (fingerprint?.hashCode() ?: 0)
        return result
    }
}
