/*
 * Keeps the last channel and category of one profile in a SharedPreferences file of its own.
 * update writes every field in one asynchronous apply, and createAdapter reads them back into a
 * Saved. Some keys do not match their parameters: "channel_name" takes streamName or else
 * channelName, and "stream_url" holds favouriteEpgId.
 */
package app.home.channels

import android.content.Context
import tv.mitalin.iptv.data.model.Channel

/**
 * The channel and category a profile watched last, kept so the home screen can restore them.
 */
class LaunchStateStore(context: Context, profileName: String) {
    /**
     * The profile name is part of the file name, so each profile keeps its own state.
     */
    private val prefs = context.getSharedPreferences("home_launch_state_$profileName", Context.MODE_PRIVATE)

    fun update(
        categoryId: String,
        channel: Channel,
        position: Int,
        focusOnCategoryPanel: Boolean,
        streamName: String?,
        categoryName: String?,
        favouriteEpgId: String?,
        channelName: String?,
        userAgent: String?,
        rowNumber: Int,
    ) {
        // Every call overwrites all keys. A null string removes that key, so an old value is not
        // kept.
        prefs.edit()
            .putString("category_id", categoryId)
            .putLong("playlist_id", channel.playlistId)
            .putInt("stream_id", channel.streamId)
            .putInt("position", position)
            .putBoolean("sidebar_visible", focusOnCategoryPanel)
            .putString("channel_name", streamName ?: channelName)
            .putString("category_name", categoryName)
            .putString("stream_url", favouriteEpgId)
            .putString("logo_url", channel.logoUrl)
            .putString("user_agent", userAgent)
            .putInt("channel_number", rowNumber)
            .apply()
    }

    /** The saved selection, or null when none was saved. */
    fun createAdapter(): Saved? {
        // "category_id" marks that a selection exists. The other keys fall back to defaults, such
        // as -1 for the stream id.
        val categoryId = prefs.getString("category_id", null) ?: return null
        return Saved(
            categoryId,
            prefs.getLong("playlist_id", 0L),
            prefs.getInt("stream_id", -1),
            prefs.getInt("position", 0),
            prefs.getBoolean("sidebar_visible", false),
            prefs.getString("channel_name", null),
            prefs.getString("category_name", null),
            prefs.getString("stream_url", null),
            prefs.getString("logo_url", null),
            prefs.getString("user_agent", null),
            prefs.getInt("channel_number", 0),
        )
    }
}
