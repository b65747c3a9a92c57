/*
 * Sends a media play request as JSON to the /play endpoint of the currently targeted paired TV.
 * Without a target TV it returns a local 401 result and makes no network call. The body carries
 * the request fields, the resolved profile, the sender account hash and the web-sync flag. It also
 * carries an encrypted PIN when both a PIN and a nonce are supplied. A 401 from the TV unpairs it
 * locally and clears the sync flag, and any other successful reply refreshes status.
 */
package app.remote

import android.content.Context
import org.json.JSONObject

/**
 * Delivers a structured play request to the TV.
 *
 * A 401 response removes the stored TV.
 */
suspend fun playRequest(
    manager: DiscoveryManager,
    pin: String?,
    pinNonce: String?,
    request: PlayMediaRequest,
): RemoteActionResult {
    val tv = manager.pairedStore.getTargetTv()
        ?: return RemoteActionResult(
            httpStatus = 401,
            ok = false,
            errorCode = "UNAUTHORIZED",
            message = "No paired TV selected.",
        )

    // Encrypt the PIN with the pairing key when both PIN and nonce are given.
    val pinCipher: String? = if (!pin.isNullOrBlank() && !pinNonce.isNullOrBlank()) {
        // Both the nonce and the TV's pair key feed the cipher. If only the nonce is present, it
        // is still sent below, but with no cipher.
        PairingUtils.encryptPin(pin, pinNonce, tv.pairKeyBase64)
    } else {
        null
    }

    // Fall back to the active profile when the caller did not name one.
    val targetProfile = request.targetProfile.ifBlank {
        // A blank targetProfile reads active_profile from profile_prefs, using Default when the
        // key is absent or null.
        manager.context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
    }
    val senderHash = manager.senderAccountHash()
    val webSyncEnabled = manager.isWebSyncEnabled()
    val endpoint = TvRemoteEndpoint(tv.host, tv.port, tv.token, tv.pairKeyBase64)
    val body = JSONObject().apply {
        put("kind", request.kind)
        put("targetProfile", targetProfile)
        put("senderAccountHash", senderHash)
        put("senderWebSyncEnabled", webSyncEnabled)
        // Optional fields are added only when non-blank, so the TV sees them absent rather than
        // empty.
        if (!pinNonce.isNullOrBlank()) {
            put("pinNonce", pinNonce)
        }
        if (!pinCipher.isNullOrBlank()) {
            put("pinCipher", pinCipher)
        }
        put("openFullscreen", request.openFullscreen)
        if (!request.preferredCategoryName.isNullOrBlank()) {
            put("preferredCategoryName", request.preferredCategoryName)
        }
        put("serverUrl", request.serverUrl)
        put("playlistType", request.playlistType)
        put("username", request.username)
        put("streamId", request.streamId)
        put("streamName", request.streamName)
        if (!request.tvgId.isNullOrBlank()) {
            put("tvgId", request.tvgId)
        }
        put("vodId", request.vodId)
        put("seriesId", request.seriesId)
        put("season", request.season)
        put("episodeNum", request.episodeNum)
        put("episodeId", request.episodeId)
        put("title", request.title)
        put("subtitle", request.subtitle)
        if (!request.posterUrl.isNullOrBlank()) {
            put("posterUrl", request.posterUrl)
        }
        if (!request.backdropUrl.isNullOrBlank()) {
            put("backdropUrl", request.backdropUrl)
        }
        if (!request.containerExtension.isNullOrBlank()) {
            put("containerExtension", request.containerExtension)
        }
        put("addonType", request.addonType)
        put("contentId", request.contentId)
        if (!request.addonId.isNullOrBlank()) {
            put("addonId", request.addonId)
        }
        // streamUrl is a non-null type here, unlike the other optional fields, so isNotBlank is
        // used without a null check.
        if (request.streamUrl.isNotBlank()) {
            put("streamUrl", request.streamUrl)
        }
        if (!request.meta.isNullOrBlank()) {
            put("meta", request.meta)
        }
        if (!request.imdbId.isNullOrBlank()) {
            put("imdbId", request.imdbId)
        }
        if (!request.tmdbId.isNullOrBlank()) {
            put("tmdbId", request.tmdbId)
        }
        put("serverType", request.serverType)
        put("itemId", request.itemId)
        put("itemType", request.itemType)
    }

    val result = manager.client.sendJson(endpoint, "/play", body)

    return when (result.httpStatus) {
        401 -> {
            // The stored TV is forgotten, while its discovery entry, if there is one, is kept but
            // marked unpaired.
            manager.pairedStore.removeRememberedTv(tv.deviceId)
            manager.entries[tv.deviceId]?.let { manager.entries[tv.deviceId] = it.copy(paired = false) }
            manager.syncFlow.value = false
            manager.publishDevices()
            result
        }
        else -> {
            // Status is refreshed only on success. Failures other than 401 return the result
            // without changing any state.
            if (result.ok) manager.refreshStatus()
            result
        }
    }
}
