/*
 * Keeps the cast device-picker dialog in step with cast discovery callbacks by redrawing it
 * through CastDialogHelper. A new device list redraws only the device rows. A status change
 * redraws only the now-playing panel. Ticks and media updates redraw both. The views, actions and
 * the two shared session refs are all captured when the listener is built and passed through
 * unchanged, so each redraw draws on castManager and those captured objects rather than on the
 * callback's own arguments.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/** Cast listener wired to the device-picker dialog. */
class CastDeviceListener(
    val sessionState: ObjectRef<*>,
    val sessionRef: BooleanRef,
    val container: LinearLayout,
    val activity: Activity,
    val castManager: CastDiscoveryManager,
    val primaryAction: () -> Unit,
    val secondaryAction: () -> Unit,
    val onDeviceChosen: (CastDevice) -> Unit,
    val dialog: Dialog,
    val artwork: ImageView,
    val titleView: TextView,
    val controls: LinearLayout,
    val subtitleView: TextView,
    val statusView: TextView,
    val infoView: TextView,
    val stopButton: TextView,
) : CastListener {
    override fun onItems(items: List<CastDevice>) {
        CastDialogHelper.renderDevices(
            sessionState, sessionRef, container, activity, castManager,
            primaryAction, secondaryAction, onDeviceChosen, dialog, items,
        )
    }

    /**
     * The device and state arguments are not passed on, so the panel is redrawn from the captured
     * views and castManager alone.
     */
    override fun onStatus(device: CastDevice, state: CastRemoteStatus) {
        CastDialogHelper.renderStatus(
            castManager, artwork, titleView, controls, subtitleView,
            statusView, infoView, primaryAction, stopButton,
            secondaryAction, activity, onDeviceChosen, dialog,
        )
    }

    /**
     * positionMs is not used; every tick redraws the status panel first and then the device list.
     */
    override fun onTick(positionMs: Long) {
        CastDialogHelper.renderStatus(
            castManager, artwork, titleView, controls, subtitleView,
            statusView, infoView, primaryAction, stopButton,
            secondaryAction, activity, onDeviceChosen, dialog,
        )
        // No list arrives with a tick, so the current one is fetched from castManager before the
        // rows are redrawn.
        val devices = castManager.getDeviceList()
        CastDialogHelper.renderDevices(
            sessionState, sessionRef, container, activity, castManager,
            primaryAction, secondaryAction, onDeviceChosen, dialog, devices,
        )
    }

    /**
     * Redraws the same way as a tick; device and request are not passed on.
     */
    override fun onUpdate(device: CastDevice, request: CastMediaRequest) {
        CastDialogHelper.renderStatus(
            castManager, artwork, titleView, controls, subtitleView,
            statusView, infoView, primaryAction, stopButton,
            secondaryAction, activity, onDeviceChosen, dialog,
        )
        val devices = castManager.getDeviceList()
        CastDialogHelper.renderDevices(
            sessionState, sessionRef, container, activity, castManager,
            primaryAction, secondaryAction, onDeviceChosen, dialog, devices,
        )
    }
}
