/*
 * Handles a tap in the guide-channel list. It checks the typed offset, then records a GuideChoice
 * for the channel and closes the dialog.
 */
package app.organiser

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import app.ui.OptionsDialog
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/** Applies the picked guide channel, with the selected source and the entered offset, to the channel. */
class SourcePickListener(
    private val groupRef: Ref.ObjectRef<List<XmltvChannel>>,
    private val offsetInput: EditText,
    private val editState: PlaylistOverrides,
    private val channel: Channel,
    private val sources: List<RegisteredEpgSource>,
    private val sourceIndex: Ref.IntRef,
    private val dialog: OptionsDialog,
    private val activity: ChannelOrganiserActivity,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A position past the end of the list in groupRef is ignored.
        val guideChannel = groupRef.element.getOrNull(position) ?: return
        // Empty or non-integer text shows the range error and keeps the dialog open; "90" passes,
        // "1.5" fails.
        val offset = offsetInput.text.toString().toIntOrNull() ?: run {
            offsetInput.error = "Use -1440 to 1440 minutes"
            return
        }
        if (offset !in -1440..1440) {
            offsetInput.error = "Use -1440 to 1440 minutes"
            return
        }
        // Keyed by streamId, so a later pick for the same channel replaces the earlier one;
        // sourceIndex must point inside sources or the lookup throws.
        editState.channelMoves[channel.streamId] = GuideChoice(
            tvgId = guideChannel.id,
            sourceId = sources[sourceIndex.element].id,
            offset = offset,
        )
        dialog.dismiss()
        ChannelOrganiserActivity.reloadWithScroll(activity, 3)
    }
}
