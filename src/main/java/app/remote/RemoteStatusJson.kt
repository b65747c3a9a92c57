/*
 * Turns a status JSON object into a RemoteStatus. Each key falls back to a default when it is
 * missing or has the wrong type, so a partial answer still parses. parse is the only entry point,
 * and strings and tracks read the optional arrays.
 */
package app.remote

import org.json.JSONArray
import org.json.JSONObject

/** Reads the TV's /status answer (the keys RemoteServer writes). */
object RemoteStatusJson {

    /**
     * The defaults that are not empty, zero or false are protocolVersion 1, webSyncEnabled true,
     * playbackKind "none", streamId -1, maxVolume 15 and speed 1.0. Speed is read as a double and
     * narrowed to Float.
     */
    fun parse(json: JSONObject): RemoteStatus = RemoteStatus(
        deviceId = json.optString("deviceId", ""),
        deviceName = json.optString("deviceName", ""),
        protocolVersion = json.optInt("protocolVersion", 1),
        activeProfile = json.optString("activeProfile", ""),
        availableProfiles = strings(json.optJSONArray("availableProfiles")),
        activeProfileIsRestricted = json.optBoolean("activeProfileIsRestricted", false),
        lockedOnPinScreen = json.optBoolean("lockedOnPinScreen", false),
        webSyncEnabled = json.optBoolean("webSyncEnabled", true),
        accountHash = json.optString("accountHash", ""),
        playbackKind = json.optString("playbackKind", "none"),
        isPlaying = json.optBoolean("isPlaying", false),
        positionMs = json.optLong("positionMs", 0L),
        durationMs = json.optLong("durationMs", 0L),
        liveOffsetMs = json.optLong("liveOffsetMs", 0L),
        seekable = json.optBoolean("seekable", false),
        channelName = json.optString("channelName", ""),
        title = json.optString("title", ""),
        subtitle = json.optString("subtitle", ""),
        artworkUrl = json.optString("artworkUrl", ""),
        categoryName = json.optString("categoryName", ""),
        streamId = json.optInt("streamId", -1),
        playlistId = json.optLong("playlistId", 0L),
        isFavourite = json.optBoolean("isFavourite", false),
        volume = json.optInt("volume", 0),
        maxVolume = json.optInt("maxVolume", 15),
        isMuted = json.optBoolean("isMuted", false),
        audioTracks = tracks(json.optJSONArray("audioTracks")),
        subtitleTracks = tracks(json.optJSONArray("subtitleTracks")),
        videoTracks = tracks(json.optJSONArray("videoTracks")),
        speed = json.optDouble("speed", 1.0).toFloat(),
        audioDelayMs = json.optInt("audioDelayMs", 0),
        displayModeLabel = json.optString("displayModeLabel", ""),
        hasNextEpisode = json.optBoolean("hasNextEpisode", false),
        textInputFocused = json.optBoolean("textInputFocused", false),
        textInputHint = json.optString("textInputHint", ""),
        textInputText = json.optString("textInputText", ""),
        textInputIsPassword = json.optBoolean("textInputIsPassword", false),
        topScreen = json.optString("topScreen", ""),
    )

    /**
     * A null array gives the range 0 until 0, so the map body, and with it array!!, never runs.
     */
    private fun strings(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0)).map { array!!.optString(it) }

    /**
     * Items that are not JSON objects are dropped, so the list can be shorter than the array. A
     * track without an "index" key takes its array position, so the third item gets 2 even if an
     * earlier item was dropped.
     */
    private fun tracks(array: JSONArray?): List<RemoteTrackInfo> =
        (0 until (array?.length() ?: 0)).mapNotNull { index ->
            val item = array!!.optJSONObject(index) ?: return@mapNotNull null
            RemoteTrackInfo(
                item.optInt("index", index),
                item.optString("label", ""),
                item.optString("meta", ""),
                item.optBoolean("selected", false),
            )
        }
}
