/*
 * Turns "stalker:" stream URLs into playable links and returns any other channel unchanged. For
 * direct commands, a non-blank ChannelHelper.resolveLink result is used unless bypassCache is set.
 * Otherwise it loads the playlist, builds an ApiClient with the decrypted password and calls
 * create_link up to twice. A playable result is cached with the portal and cookie header. Some
 * failures fall back to the resolveLink value.
 */
package tv.mitalin.iptv.data

import android.net.Uri
import com.google.gson.JsonParser
import java.io.IOException
import java.io.InputStreamReader
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

internal class StalkerLinkResolver(
    private val channel: Channel,
    private val bypassCache: Boolean,
    private val context: android.content.Context
) {
    suspend fun resolve(): Channel {
        val streamUrl = channel.streamUrl
        if (!streamUrl.startsWith("stalker:")) return channel
        // "stalker:direct:" also starts with "stalker:", so the longer prefix is tested
        // separately; "stalker:direct:a%20b" yields the command "a b".
        val direct = streamUrl.startsWith("stalker:direct:")
        val cmd = Uri.decode(
            if (direct) streamUrl.substringAfter("stalker:direct:") else streamUrl.substringAfter("stalker:")
        )
        if (direct && !bypassCache) {
            ChannelHelper.resolveLink(cmd).takeIf { it.isNotBlank() }?.let {
                return channel.copy(streamUrl = it)
            }
        }
        val playlist = AppDatabase.getInstance(context).playlistDao().getById(channel.playlistId)
            ?: throw IOException("Source unavailable.")
        // Only playlists of type 3 are accepted.
        if (playlist.type != 3) throw IllegalStateException("Invalid portal source.")
        val api = ApiClient(playlist.serverUrl, SecureStringStore.decrypt(context, playlist.password))
        val fallback = ChannelHelper.resolveLink(cmd)
        val fields = mapOf(
            "cmd" to cmd,
            "series" to "",
            "forced_storage" to "0",
            "disable_ad" to "0",
            "download" to "0",
            "force_ch_link_check" to "0"
        )
        repeat(2) { attempt ->
            val hadAuth = ApiClient.verifiedPortals.containsKey(api.portalUrl)
            val handshakeId = api.getAuthCount()
            try {
                api.requestWithDefaults("itv", "create_link", fields).use {
                    val element = JsonParser.parseReader(
                        InputStreamReader(SizeLimitedInputStream(it.body!!.byteStream(), 1024 * 1024), Charsets.UTF_8)
                    )
                    if (element.isJsonObject) {
                        val link = ApiClient.extractLink(fallback, element, false)
                        if (ChannelHelper.isPlayableLink(link)) {
                            api.markHandshake()
                            ChannelHelper.cacheLink(link, api.resolvePortal(), api.buildCookieHeader())
                            return channel.copy(streamUrl = link)
                        }
                    }
                    val retryUrl = api.lastPath
                    val freshAuth = api.getAuthCount() != handshakeId
                    // Retry once with the portal's last path when no new handshake happened in between
                    if (attempt == 0 && retryUrl.isNotEmpty() && !freshAuth && (!hadAuth || api.hasAuthentication())) {
                        DiagnosticLog.log("stalker", 30, "create_link retry verified=$hadAuth path=${api.getPortalPath().take(64)}", "stalker-retry")
                        api.useLink(retryUrl)
                    } else {
                        // The fallback is not used when it is unplayable or carries a token
                        // parameter.
                        if (!ChannelHelper.isPlayableLink(fallback) || fallback.contains("play_token=", ignoreCase = true) || fallback.contains("token=", ignoreCase = true)) {
                            DiagnosticLog.log("stalker", 30, "create_link no_playable_link attempt=$attempt verified=$hadAuth freshHs=$freshAuth path=${api.getPortalPath().take(64)}", "stalker-fail")
                            throw IOException("Portal did not return a playable link.")
                        }
                        return channel.copy(streamUrl = fallback)
                    }
                }
            } catch (e: IOException) {
                // HTTP status errors always propagate; other I/O errors return the fallback only
                // when it passes the same test as above.
                if (e is HttpStatusException || !ChannelHelper.isPlayableLink(fallback) || fallback.contains("play_token=", ignoreCase = true) || fallback.contains("token=", ignoreCase = true)) {
                    val code = (e as? HttpStatusException)?.statusCode ?: 0
                    DiagnosticLog.log("stalker", 30, "create_link failed type=${e::class.java.simpleName} http=$code attempt=$attempt path=${api.getPortalPath().take(64)}", "stalker-fail")
                    throw e
                }
                return channel.copy(streamUrl = fallback)
            }
        }
        throw IOException("Portal did not return a playable link.")
    }

}
