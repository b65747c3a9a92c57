package app.remote

import android.app.Dialog
import android.widget.LinearLayout

import app.host.HostActivity
import app.tracking.UiActionTask

import kotlinx.coroutines.flow.collectLatest

/** Renders the latest emission of the device flow, cancelling a render still in progress. */
suspend fun pairingCoroutine(
    port: Int,
    task: UiActionTask,
    db: DiscoveryManager,
    converter: DpToPxConverter,
    dialog: Dialog,
    layout: LinearLayout,
    host: HostActivity
) {
    // Each new device list cancels a render still in progress, and this suspends until the flow
    // ends or the caller is cancelled.
    @Suppress("UNCHECKED_CAST")
    db.devices.collectLatest(DeviceListRenderer(port, task, db, converter, null, dialog, layout, host) as suspend (List<DiscoveredTvTarget>) -> Unit)
}
