package app.settings

import android.content.Context
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * Fills the "Assign to playlists" list once the playlists are loaded: an "All playlists" switch,
 * then one switch per playlist. The switches write into [showInAll] and [selectedIds], which Save
 * stores. [preloaded] skips the database read when the caller already has the playlists.
 */
internal class PlaylistAssignLoader(
    private val list: LinearLayout,
    private val showInAll: Ref.BooleanRef,
    private val playlistId: Long,
    private val selectedIds: LinkedHashSet<Long>,
    private val context: Context,
    private val dp: (Int) -> Int,
    private val accentColor: Int,
    private val hintColor: Int,
    private val preloaded: List<PlaylistEntity>?,
) {

    suspend fun run() {
        val playlists = preloaded ?: withContext(Dispatchers.IO) {
            AppDatabase.getInstance(context).playlistDao().getAllOrdered()
        }
        val isTv = tv.mitalin.iptv.util.DisplayHelper.isTelevision(context)
        list.removeAllViews()
        SettingsViewFactory.addSwitchRow(
            context, accentColor, isTv, dp, hintColor, list, "All playlists",
            "Show this group under \"All playlists\"", showInAll.element
        ) { checked -> showInAll.element = checked }
        for (playlist in playlists) {
            val id = playlist.id
            SettingsViewFactory.addSwitchRow(
                context, accentColor, isTv, dp, hintColor, list, playlist.label,
                if (id == playlistId) "The group's own playlist" else null, id in selectedIds
            ) { checked -> if (checked) selectedIds.add(id) else selectedIds.remove(id) }
        }
    }
}
