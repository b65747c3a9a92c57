/*
 * Refreshes a cast control dialog whenever a device reports its status. onStatus hands the
 * dialog's views, the shared progress state and the two drag flags to
 * CastDialogHelper.updateCastUi. Because the flags are BooleanRef holders, the helper reads
 * whatever the SeekBar listeners have set when each status arrives. A tick event closes the
 * dialog, and item and update events are ignored.
 */
package app.cast

import android.app.Dialog
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * Every view and ref comes from the code that builds the dialog. This class only keeps them so
 * that each status event can pass the same instances to updateCastUi.
 */
class CastStatusCallback(val castManager: CastDiscoveryManager,
                         val dialog: Dialog,
                         val titleView: TextView,
                         val subtitleView: TextView,
                         val modelView: TextView,
                         val connectionView: TextView,
                         val progressState: kotlin.jvm.internal.Ref.ObjectRef<*>,
                         val playIcon: ImageView,
                         val muteIcon: ImageView,
                         val statusView: TextView,
                         val controlsLayout: LinearLayout,
                         val liveLabel: TextView,
                         val isVolumeDragging: BooleanRef,
                         val volumeBar: SeekBar,
                         val volumeLabel: TextView,
                         val positionLabel: TextView,
                         val isSeekDragging: BooleanRef,
                         val seekBar: SeekBar,
                         val durationLabel: TextView) : CastListener {

    override fun onItems(items: List<CastDevice>) {}

    override fun onUpdate(device: CastDevice, media: CastMediaRequest) {}

    /**
     * The timestamp is not checked, so any tick closes the dialog.
     */
    override fun onTick(timestamp: Long) {
        dialog.dismiss()
    }

    /**
     * No filtering is done here, so every status from every device reaches updateCastUi.
     */
    override fun onStatus(device: CastDevice, status: CastRemoteStatus) {
        CastDialogHelper.updateCastUi(castManager, dialog, titleView, subtitleView, modelView,
            connectionView, progressState, playIcon, muteIcon, statusView, controlsLayout,
            liveLabel, isVolumeDragging, volumeBar, volumeLabel, positionLabel, isSeekDragging,
            seekBar, durationLabel, device, status)
    }
}
