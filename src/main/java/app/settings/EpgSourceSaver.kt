package app.settings

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

final
class EpgSourceSaver(private val activity: SettingsHubActivity, private val url: String, private val offset: Int, private val sourceId: String, private val sourceName: String, private val statusView: TextView, private val sourceTitle: String) {

    suspend operator fun invoke() {
        // The previous entry is read before the write so it can be compared once the write
        // finishes.
        val existing: RegisteredEpgSource? = EpgSourceRegistry.get(activity).loadState().sources.firstOrNull { it.id == sourceId }
        val result = withContext(Dispatchers.IO) {
            // The registry checks the name, URL and offset; a refused entry comes back as failure.
            runCatching { EpgSourceRegistry.get(activity).updateSource(sourceId, offset, sourceTitle, url) }
        }
        if (result.isSuccess) {
            // A new source, or a changed URL or offset, counts as a change.
            val changed = !(existing?.url == url && existing != null && existing.offset == offset)
            // E.g. the same URL with the offset moved from 0 to 60 passes true.
            activity.startEpgSync(changed)
            activity.showEpgSourceEditor(sourceId, sourceName)
        } else {
            // On failure the editor stays open and shows the exception message, or a fixed text
            // when there is none.
            statusView.setText(result.exceptionOrNull()?.message ?: "Could not save source.")
        }
    }
}
