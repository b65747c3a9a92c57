package app.settings

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Shows the playlist's label in [view]; the label is built off the main thread. */
internal suspend fun showPlaylistLabel(view: TextView, activity: SettingsHubActivity, playlist: PlaylistEntity) {
    // The label is loaded on the IO dispatcher. The text is set back in the caller's context,
    // which must be the main thread for a TextView.
    view.text = withContext(Dispatchers.IO) { PlaylistSourceCheck.run(activity, playlist) }
}
