/*
 * Checks whether a saved playlist source can be reached and returns a message for the user. run
 * wraps checkSource and turns thrown errors into fixed messages. checkSource picks a path by
 * playlist type: a local content URI is opened and probed, a portal only has its handshake tried,
 * and any other type is fetched over HTTP with the saved user agent. HTTP responses are sorted by
 * status and content type before the body is probed as a playlist or read as Xtream account JSON.
 */
package app.settings

import android.net.Uri
import com.google.gson.JsonParser
import java.net.SocketTimeoutException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import tv.mitalin.iptv.data.ApiClient
import tv.mitalin.iptv.data.PlaylistProbe
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal object PlaylistSourceCheck {
    /**
     * SecurityException and SocketTimeoutException get their own messages only because they are
     * caught before the general Exception, which also catches JSON parse errors and invalid URLs.
     */
    suspend fun run(activity: SettingsHubActivity, playlist: PlaylistEntity): String = try {
        checkSource(activity, playlist)
    } catch (error: SecurityException) {
        "This source could not be accessed with the current permissions."
    } catch (error: SocketTimeoutException) {
        "The source did not respond before the check timed out."
    } catch (error: Exception) {
        "The source could not be checked. Review the saved settings or retry."
    }

    private suspend fun checkSource(activity: SettingsHubActivity, playlist: PlaylistEntity): String {
        val appContext = activity.applicationContext
        return when (playlist.type) {
            // Local file opened through the content resolver
            2 -> {
                // openInputStream can return null, which falls through to the not-opened message;
                // use closes the stream after probing.
                appContext.contentResolver.openInputStream(Uri.parse(playlist.serverUrl))?.use { stream ->
                    PlaylistProbe.checkPlaylist(stream)
                } ?: "This file could not be opened."
            }
            // Portal: only the handshake is tested
            3 -> {
                // The value stored in the password field is decrypted and passed as the MAC
                // address.
                val apiClient = ApiClient(
                    baseUrl = playlist.serverUrl,
                    macAddress = SecureStringStore.decrypt(appContext, playlist.password),
                )
                if (apiClient.performHandshake()) {
                    "The saved portal endpoint responded to the handshake. Catalogue and playback were not checked."
                } else {
                    "The saved portal endpoint did not return a handshake token. Review the portal settings."
                }
            }
            else -> {
                // A blank saved user agent falls back to the fixed default.
                val userAgent = PlaylistSettingsStore(appContext)
                    .getSettings(playlist.id)
                    .userAgent
                    .ifBlank { "IPTVSmartersPro" }
                // Type 0 is an Xtream account, queried through player_api.php with its credentials
                val url = if (playlist.type == 0) {
                    (playlist.serverUrl.trimEnd('/') + "/player_api.php").toHttpUrl().newBuilder().apply {
                        addQueryParameter("username", playlist.username)
                        addQueryParameter("password", SecureStringStore.decrypt(appContext, playlist.password))
                    }.build()
                } else {
                    playlist.serverUrl.toHttpUrl()
                }
                // Type 1 is an M3U playlist
                val httpClient = if (playlist.type == 1) {
                    // M3U playlists use the probe client that follows no redirects. All other
                    // types use PlaylistProbe.client.
                    PlaylistProbe.noRedirectClient
                } else {
                    PlaylistProbe.client
                }
                val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
                // use closes the response on every return path. 401 and 403 are tested before
                // isSuccessful so refused access gets its own message instead of the generic
                // status one.
                httpClient.newCall(request).execute().use { response ->
                    if (response.code == 401 || response.code == 403) {
                        return@use "The provider refused access (HTTP ${response.code}). Review the saved settings."
                    }
                    if (!response.isSuccessful) {
                        return@use "The provider returned HTTP ${response.code}."
                    }
                    val body = response.body ?: return@use "The provider returned no response body."
                    // Only the subtype is compared, so any text/html response is reported as a web
                    // page before its body is read.
                    if (body.contentType()?.subtype == "html") {
                        return@use "The provider returned a web page. Review the saved address."
                    }
                    if (playlist.type == 1) {
                        PlaylistProbe.checkPlaylist(body.byteStream())
                    } else {
                        // Anything over 131072 bytes is reported as over the limit rather than
                        // parsed.
                        val accountBytes = PlaylistProbe.readCapped(body.byteStream())
                        if (accountBytes.size > 131072) {
                            "Account response exceeded the check limit."
                        } else {
                        // A root that is not a JSON object, or one without an object user_info,
                        // leaves accountInfo unusable and gives the no-account message; malformed
                        // JSON throws and is reported by run.
                        val accountInfo = JsonParser.parseString(String(accountBytes))
                            .takeIf { it.isJsonObject }
                            ?.asJsonObject
                            ?.get("user_info")
                        if (accountInfo?.isJsonObject == true) {
                            val auth = accountInfo.asJsonObject.get("auth")
                            when {
                                // auth is read with asString, so both the number 0 and the string
                                // "0" count as rejection, and the same holds for 1.
                                auth?.isJsonPrimitive == true && auth.asString == "0" ->
                                    "Xtream rejected the saved sign-in. Review playlist credentials."
                                auth?.isJsonPrimitive == true && auth.asString == "1" ->
                                    "Xtream accepted the saved sign-in. Catalogue and playback were not checked."
                                else -> "Xtream returned account information without a sign-in result."
                            }
                        } else {
                            "The provider responded without Xtream account information."
                        }
                    }
                }
            }
            }
        }
    }
}
