/*
 * One callback type serves four guide actions chosen by kind, each casting its untyped argument: 0
 * maps a channel to a tvg id, 1 resolves a channel, 2 selects a group by index, and other kinds
 * switch playlist by spinner position.
 */
package app.epg2

import android.content.Context
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

class EpgGuideCallbacks(
    private val activity: EpgGuideActivity,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        val f = activity
        when (kind) {
            0 -> {
                val channel = o as Channel
                // Aliases are keyed as "playlistId_streamId", e.g. "3_1207"; with no alias the
                // channel's raw tvg id is returned.
                val s = (f.tvgIdAliases as Map<*, *>)["${channel.playlistId}_${channel.streamId}"] as String?
                return s ?: channel.rawTvgId
            }
            1 -> {
                val channel = o as Channel
                return f.resolveChannel(channel)
            }
            2 -> {
                val intValue = (o as Number).toInt()
                val m = (f.groupOptions as List<*>).getOrNull(intValue) as MobileGroupOption?
                if (m != null) {
                    f.selectGroup(m)
                }
                return Unit
            }
            else -> {
                val intValue = (o as Number).toInt()
                // Position 0 means no playlist (null); position n picks playlists[n-1], and an
                // out-of-range position also gives null.
                val entity = if (intValue != 0) (f.playlists as List<*>).getOrNull(intValue - 1) as PlaylistEntity? else null
                val l: Long? = entity?.id
                // Only a real change stores the choice, resets the group selection and reloads; an
                // id of zero or below clears the stored id.
                if (l != f.selectedPlaylistId) {
                    f.selectedPlaylistId = l
                    val sharedPreferences = f.getSharedPreferences("active_playlist_store", Context.MODE_PRIVATE)
                    if (l != null && l > 0) {
                        sharedPreferences.edit().putLong("active_playlist_id", l).apply()
                    } else {
                        sharedPreferences.edit().remove("active_playlist_id").apply()
                    }
                    f.groupPicked = false
                    f.selectedCategoryId = null
                    f.reloadGuide()
                }
                return Unit
            }
        }
    }
}
