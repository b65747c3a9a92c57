package app.organiser

import android.content.DialogInterface
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/**
 * Dialog click callback (arity 2) that carries the activity state the selection needs, captured
 * when the dialog is built.
 */
class ConfirmDialogAction(labels: PlaylistOverrides, searchBox: EditText, listView: ListView, summaryView: TextView, statusView: TextView, channels: List<Channel>, sourceRef: IntRef, positionRef: IntRef, groupRef: ObjectRef<Short?>, renderGroupsRef: ObjectRef<() -> Unit>, refreshEditGroupRef: ObjectRef<() -> Unit>, renderChannelsRef: ObjectRef<(() -> Unit)?>, activity: ChannelOrganiserActivity) : Lambda<Unit>(2), (DialogInterface, Int) -> Unit {
    private val activity: ChannelOrganiserActivity
    private val channels: List<Channel>
    private val groupRef: ObjectRef<Short?>
    private val labels: PlaylistOverrides
    private val listView: ListView
    private val positionRef: IntRef
    private val refreshEditGroupRef: ObjectRef<() -> Unit>
    private val renderChannelsRef: ObjectRef<(() -> Unit)?>
    private val renderGroupsRef: ObjectRef<() -> Unit>
    private val searchBox: EditText
    private val sourceRef: IntRef
    private val statusView: TextView
    private val summaryView: TextView

    init {
        this.sourceRef = sourceRef
        this.summaryView = summaryView
        this.channels = channels
        this.groupRef = groupRef
        this.renderGroupsRef = renderGroupsRef
        this.refreshEditGroupRef = refreshEditGroupRef
        this.renderChannelsRef = renderChannelsRef
        this.listView = listView
        this.positionRef = positionRef
        this.statusView = statusView
        this.activity = activity
        this.labels = labels
        this.searchBox = searchBox
    }

    /**
     * The clicked index is passed as the source index unchanged. For a list item it is the
     * position; a button click would pass a negative button constant.
     */
    override fun invoke(dialogInterface: DialogInterface, sourceIndex: Int) {
        ChannelOrganiserActivity.selectEpgSource(sourceRef, summaryView, channels, groupRef, renderGroupsRef, refreshEditGroupRef, renderChannelsRef, listView, positionRef, statusView, activity, labels, searchBox, sourceIndex)
    }
}
