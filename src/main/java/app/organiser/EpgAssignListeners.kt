/*
 * Lets the user switch the guide source in the EPG assignment dialog for one channel. All the
 * dialog's changing state (sources, selected index, load and filter jobs, guide channels) is held
 * in Ref holders shared with the dialog code, so a pick made here is seen there. A click builds a
 * ChannelEditLambda from those refs and views, shows the source names, and hands the picked index
 * to it.
 */
package app.organiser

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.AlertDialogBuilder
import app.ui.ScaleFunction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.model.Channel

/** The source button of the EPG assignment dialog: lists the guide sources and switches to the one picked. */
class SourcePickerClickListener(
    private val scale: ScaleFunction,
    private val fetcher: EpgSourceLoader,
    private val onDone: () -> Unit,
    private val activity: Activity,
    private val dialog: Dialog,
    private val searchField: EditText,
    private val rowContainer: LinearLayout,
    private val sourceButton: TextView,
    private val statusView: TextView,
    private val channelName: String,
    private val selectedIndex: Ref.IntRef,
    private val sources: Ref.ObjectRef<List<RegisteredEpgSource>>,
    private val loadJob: Ref.ObjectRef<Job?>,
    private val filterJob: Ref.ObjectRef<Job?>,
    private val guideChannels: Ref.ObjectRef<List<EpgSourceChannel>>,
    private val scope: CoroutineScope,
    private val channel: Channel,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Nothing to choose until the sources have loaded.
        if (sources.element.isEmpty()) return
        // Built on each click from the Ref holders rather than their current values, so whatever
        // it runs reads the elements as they are at pick time.
        val onPick = ChannelEditLambda(
            sources, selectedIndex, sourceButton, loadJob, filterJob, guideChannels, statusView,
            rowContainer, scope, activity, channel, fetcher, searchField, scale, channelName,
            onDone, dialog,
        )
        AlertDialogBuilder(activity).apply {
            title = "EPG source"
            // The names are mapped from sources.element in order, so which is a position in that
            // list.
            setItems(sources.element.map { it.name }.toTypedArray()) { picker, which ->
                picker.dismiss()
                // The picker is closed before onPick runs.
                onPick(which)
            }
        }.show()
    }
}
