/*
 * Passes each change to the search text, along with the dialog's captured views, coroutine scope,
 * channel and Ref holders, to EpgAssignDialogs.refreshRows. The watcher keeps no state of its own,
 * so anything refreshRows stores in those refs is seen by every other holder of the same refs.
 */
package app.organiser

import android.app.Activity
import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ScaleFunction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.model.Channel

/**
 * Reloads the guide-channel list through EpgAssignDialogs.refreshRows on every text change.
 * The Ref holders are shared with the rest of the dialog.
 */
class ChannelEditTextWatcher(
    private val group: Ref.ObjectRef<Job?>,
    private val input: EditText,
    private val refG: Ref.ObjectRef<List<EpgSourceChannel>>,
    private val refH: Ref.ObjectRef<List<RegisteredEpgSource>>,
    private val index: Ref.IntRef,
    private val picker: CoroutineScope,
    private val container: LinearLayout,
    private val activity: Activity,
    private val edit: ScaleFunction,
    private val sourceId: String,
    private val summary: TextView,
    private val channel: Channel,
    private val onChange: () -> Unit,
    private val dialog: Dialog,
) : TextWatcher {

    /**
     * Left empty because the refresh runs from onTextChanged, and handling it here too would call
     * refreshRows twice for each edit.
     */
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * The callback's arguments are ignored; refreshRows is given the EditText itself rather than
     * the changed text.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
        EpgAssignDialogs.refreshRows(
            group,
            input,
            refG,
            refH,
            index,
            picker,
            container,
            activity,
            edit,
            sourceId,
            summary,
            channel,
            onChange,
            dialog,
        )
}
