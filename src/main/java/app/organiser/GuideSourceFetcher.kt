/*
 * Loads the channel list of one guide source, using the user agent from the channel's playlist
 * settings. It stores the list in the shared channels ref and asks EpgAssignDialogs.refreshRows to
 * redraw the dialog rows. Failures are shown in the status view instead of being thrown.
 */
package app.organiser

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ScaleFunction
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.RegisteredEpgSource
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.SyncedEpgChannel
import tv.mitalin.iptv.data.model.Channel

internal class GuideSourceFetcher(
    private val context: Activity,
    private val channel: Channel,
    private val channels: ObjectRef<List<EpgSourceChannel>>,
    private val loader: EpgSourceLoader,
    private val source: RegisteredEpgSource,
    private val statusView: TextView,
    private val adapter: ObjectRef<Job?>,
    private val searchInput: EditText,
    private val selected: ObjectRef<List<RegisteredEpgSource>>,
    private val sourceIndex: IntRef,
    private val epgDispatcher: CoroutineScope,
    private val container: LinearLayout,
    private val scale: ScaleFunction,
    private val explicitFallback: String,
    private val onDone: () -> Unit,
    private val dialog: Dialog,
) {
    suspend fun run() {
        try {
            val ua = PlaylistSettingsStore(context).getSettings(channel.playlistId).userAgent
            val loaded = loader.loadFromSource(source, ua)
            channels.element = loaded
            EpgAssignDialogs.refreshRows(
                adapter, searchInput, channels, selected, sourceIndex, epgDispatcher, container,
                context, scale, explicitFallback, statusView, channel, onDone, dialog,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Uses the exception message when there is one, else a hint to refresh EPG in
            // Settings.
            statusView.text = "Could not read guide source: ${e.message ?: "Refresh EPG in Settings first."}"
        }
    }
}
