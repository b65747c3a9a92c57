/*
 * Fills the EPG assignment dialog once its sources are known. It loads the playlist's guide
 * sources off the main thread, and if there are none it shows a message and stops. Otherwise it
 * passes the dialog's shared refs and views to EpgAssignDialogs.onSourceSelected along with a
 * starting source index. The Ref holders are shared with that code, so sources.element must be set
 * before the selection call reads it.
 */
package app.organiser

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ScaleFunction
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.RegisteredEpgSource
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.SyncedEpgChannel
import tv.mitalin.iptv.data.model.Channel

internal class EpgSourcePicker(
    private val sources: ObjectRef<List<RegisteredEpgSource>>,
    private val messageView: TextView,
    private val focusView: TextView,
    private val context: Activity,
    private val channel: Channel,
    private val currentAssignment: SyncedEpgChannel?,
    private val sourceIndex: IntRef,
    private val adapter: ObjectRef<Job?>,
    private val channels: ObjectRef<Job?>,
    private val selected: ObjectRef<List<EpgSourceChannel>>,
    private val container: LinearLayout,
    private val epgDispatcher: CoroutineScope,
    private val loader: EpgSourceLoader,
    private val searchInput: EditText,
    private val scale: ScaleFunction,
    private val explicitFallback: String,
    private val onDone: () -> Unit,
    private val dialog: Dialog,
) {
    suspend fun run() {
        sources.element = withContext(Dispatchers.IO) {
            PlaylistEpgSourceLoader(context, channel).load()
        }
        if (sources.element.isEmpty()) {
            messageView.text = "No EPG sources configured. Add an EPG source in Settings > EPG first."
            focusView.text = "No EPG sources"
            return
        }
        // Starts on the source of the channel's current assignment, else the first. For example,
        // with no assignment or an id not in the list, indexOfFirst gives -1 and index 0 is used.
        val selectedIndex =
            sources.element.indexOfFirst { it.id == currentAssignment?.sourceId }.takeIf { it >= 0 } ?: 0
        EpgAssignDialogs.onSourceSelected(
            sources, sourceIndex, focusView, adapter, channels, selected, messageView, container,
            epgDispatcher, context, channel, loader, searchInput, scale, explicitFallback,
            onDone, dialog, selectedIndex,
        )
        // On TV devices the source selector takes the initial focus.
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one of the UI mode or the two system features is enough to count the device as a TV.
        if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        ) {
            focusView.requestFocus()
        }
    }
}
