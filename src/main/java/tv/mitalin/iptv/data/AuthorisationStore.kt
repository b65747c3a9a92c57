package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import java.security.MessageDigest
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerStore

/**
 * Origin registry for playback authorisation. It records which addon produced which stream
 * URLs (via [saveOrigin]) and which origin belongs to a content type + id (via
 * [saveContentOrigin]), and checks playback against the parental policy in [isAllowed].
 *
 * Persistence is Android SharedPreferences, keyed by SHA-256 of URL.
 */
class PlaybackOriginStore(val context: Context) {
    /**
     * Keys are SHA-256 hex of a stream URL or of a "content:type:id" string. Values are Origin
     * objects as Gson JSON.
     */
    private val prefs = context.getSharedPreferences("playback_origins", Context.MODE_PRIVATE)
    private val parentalControl by lazy { ParentalControl(context) }
    private val addonStore by lazy { AddonStore(context) }

    companion object {
        private fun sha256(str: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(str.toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * Returns whether access is allowed.
     * @param type content type
     * @param id content ID; server IDs are checked against the visible servers
     * @param url Optional — if provided and there IS a URL origin, it must match an enabled addon URL
     * @param addonUrls Optional — current visible addon URLs (avoids re-querying)
     */
    fun isAllowed(
        type: String,
        id: String,
        url: String? = null,
        addonUrls: List<String>? = null
    ): Boolean {
        val policy = parentalControl.activePolicy()
        // Server ids are gated by server policy and server visibility only. All other ids go
        // through addon policy, the stream origin and the rating.
        return if (ServerIdCodec.isServerId(id)) {
            // Restricted: if servers disabled or filtering fully blocks
            if (!policy.servers || policy.serverMode == "none") return false
            // Server visibility
            val serverId = ServerIdCodec.decodeItemId(id)?.serverId
                ?: ServerIdCodec.decodeEpisodeId(id)?.serverId
            // An id that decodes to no server, or an empty visible set, is allowed.
            val visibleIds = ServerStore(context).visibleServers().map { it.id }.toSet()
            // No servers configured → don't gate
            serverId == null || visibleIds.isEmpty() || serverId in visibleIds
        } else {
            // Restricted: if addons disabled or filtering fully blocks
            if (!policy.addons || policy.addonMode == "none") return false
            // Addon check — only when a stream URL is given
            if (!url.isNullOrBlank()) {
                val visibleUrls = addonUrls ?: addonStore.visibleUrls()
                val enabledUrls = visibleUrls.filter { addonStore.isEnabled(it) }
                // When a URL is given and no addon is enabled, playback is refused even if the URL
                // has no recorded origin.
                if (enabledUrls.isEmpty()) return false
                // The stored addon URL is canonicalised when possible, then compared ignoring
                // case.
                val originAddonUrl = getOrigin(url)?.addonUrl?.let { normalized ->
                    addonStore.canonicalizeUrl(normalized) ?: normalized
                }
                // No origin registered → not gated by addon
                if (originAddonUrl != null &&
                    enabledUrls.none { it.equals(originAddonUrl, ignoreCase = true) }
                ) return false
            }
            // Only the part before the first ':' is used, e.g. "abc:1:2" becomes "abc", so
            // sub-items share the base rating. A cached rating wins over the saved origin. A null
            // rating is passed on to isRatingAllowed.
            val contentId = id.substringBefore(':')
            val rating = if (contentId.isNotBlank() && type.isNotBlank()) {
                AddonMetaCache.get(type, contentId)?.classification
                    ?: findContentOrigin(type, id)?.classification
            } else null
            parentalControl.isRatingAllowed(rating)
        }
    }

    /**
     * Looks up the origin saved for the given type and base content id.
     */
    fun findContentOrigin(type: String, id: String): PlaybackAuthorisation.Origin? {
        // This key format must match the one built in saveContentOrigin.
        return getOrigin("content:" + type + ":" + id.substringBefore(':'))
    }

    fun getOrigin(url: String): PlaybackAuthorisation.Origin? {
        val json = prefs.getString(sha256(url), null) ?: return null
        return runCatching { Gson().fromJson(json, PlaybackAuthorisation.Origin::class.java) }.getOrNull()
    }

    /** Records that [url] was produced by [origin]: [saveOrigin] under the name the detail screen calls. */
    fun authorise(url: String, origin: PlaybackAuthorisation.Origin) = saveOrigin(url, origin)

    // Called by provider when it resolves a stream from an addon
    fun saveOrigin(url: String, origin: PlaybackAuthorisation.Origin) {
        val newKey = sha256(url)
        val editor = prefs.edit().putString(newKey, Gson().toJson(origin))
        // Simple cap — drop 100 entries once 1000 are stored
        if (prefs.all.size >= 1000) {
            prefs.all.entries
                .filter { it.key != newKey }
                .sortedBy { (key, value) ->
                    val o = runCatching { Gson().fromJson(value as String, PlaybackAuthorisation.Origin::class.java) }.getOrNull()
                    o?.let { 1 } ?: 0
                }
                .take(100)
                .forEach { (k, _) -> editor.remove(k) }
        }
        editor.apply()
    }

    /**
     * Save a content origin so that on playback, [isAllowed] can look up the
     * content by type + id without resolving the stream URL to an addon origin.
     */
    fun saveContentOrigin(type: String, contentId: String, origin: PlaybackAuthorisation.Origin) {
        saveOrigin("content:$type:${contentId.substringBefore(':')}", origin)
    }

}
