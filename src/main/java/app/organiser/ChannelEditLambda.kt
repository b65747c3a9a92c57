package app.organiser

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ScaleFunction
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.model.Channel

/**
 * Source-picker callback. It passes the picked index to EpgAssignDialogs.onSourceSelected along with
 * the dialog's captured state. The Ref holders are shared, so values changed there are seen by
 * every holder of the same refs.
 */
class ChannelEditLambda(
    private val groupRef: Ref.ObjectRef<List<RegisteredEpgSource>>,
    private val indexRef: Ref.IntRef,
    private val valueLabel: TextView,
    private val minuteRef: Ref.ObjectRef<Job?>,
    private val hourRef: Ref.ObjectRef<Job?>,
    private val secondRef: Ref.ObjectRef<List<EpgSourceChannel>>,
    private val summary: TextView,
    private val container: LinearLayout,
    private val picker: CoroutineScope,
    private val host: Activity,
    private val channel: Channel,
    private val edits: EpgSourceLoader,
    private val input: EditText,
    private val edit: ScaleFunction,
    private val sourceId: String,
    private val function: () -> Unit,
    private val dialog: Dialog,
) : Lambda<Unit>(1), (Int) -> Unit {
    /**
     * Lambda(1) matches the single Int parameter of (Int) -> Unit.
     */
    override fun invoke(which: Int) = EpgAssignDialogs.onSourceSelected(
        groupRef,
        indexRef,
        valueLabel,
        minuteRef,
        hourRef,
        secondRef,
        summary,
        container,
        picker,
        host,
        channel,
        edits,
        input,
        edit,
        sourceId,
        function,
        dialog,
        which,
    )
}
