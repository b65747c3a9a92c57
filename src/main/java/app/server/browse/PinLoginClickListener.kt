/*
 * Reruns the Plex PIN link flow on click, handing startPlexLink the same captured dialog views,
 * config and shared state every time.
 */
package app.server.browse

import android.app.Dialog
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.server.ServerManagerActivity

/** Forwards a click in the Plex PIN dialog, with the dialog's state, to the activity's handler. */
internal class PinLoginClickListener(
    private val pollJob: Ref.ObjectRef<Any?>,
    private val currentPinCode: Ref.ObjectRef<String?>,
    private val codeView: TextView,
    private val btnOpenBrowser: TextView,
    private val btnRetry: TextView,
    private val statusView: TextView,
    private val activity: ServerManagerActivity,
    private val isPolling: Boolean,
    private val dialog: Dialog,
    private val btnCancel: TextView,
    private val config: MediaServerConfig?
) : View.OnClickListener {
    /**
     * The clicked view is ignored. pollJob and currentPinCode are mutable boxes, so values stored
     * in them later are seen here, while isPolling stays fixed at the value passed to the
     * constructor.
     */
    override fun onClick(view: View) {
        ServerManagerActivity.startPlexLink(
            pollJob,
            currentPinCode,
            codeView,
            btnOpenBrowser,
            btnRetry,
            statusView,
            activity,
            isPolling,
            dialog,
            btnCancel,
            config
        )
    }
}
