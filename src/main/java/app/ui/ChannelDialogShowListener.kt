package app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.LogoCandidate
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper

/**
 * OnShowListener for the channel dialog - does the same work as
 * [DialogShowListener]: focuses the EditText or passes the dialog window's
 * decor view to [DisplayHelper.disableTouchFocusRecursive], then calls
 * [LogoDialogs.scheduleSearch] for [targetChannel].
 */
class ChannelDialogShowListener(
    private val connectTask: LogoAdapter,
    private val dialog: Dialog,
    private val searchInput: EditText,
    private val titleView: TextView,
    private val recyclerView: RecyclerView,
    private val activity: HostActivity,
    private val displayName: String,
    private val flagHolder: Ref.BooleanRef,
    private val stateHolder: Ref.ObjectRef<Job?>,
    private val adapterHolder: Ref.ObjectRef<List<LogoCandidate>>,
    private val targetChannel: Channel,
    private val focusInput: Boolean
) : DialogInterface.OnShowListener {
    /**
     * This runs the same steps as DialogShowListener on every show: the focus step always comes
     * before bindChannelDialog.
     */
    override fun onShow(dialog: DialogInterface) {
        // focusInput is also passed to bindChannelDialog, so both steps act on the same choice.
        if (focusInput) {
            searchInput.requestFocus()
        } else {
            // This uses the dialog captured at construction, not the onShow argument; a missing
            // window passes a null view.
            val window: Window? = this.dialog.window
            val decor: View? = window?.decorView
            DisplayHelper.disableTouchFocusRecursive(decor)
        }
        // Wire the dialog behaviour for the target channel.
        LogoDialogs.scheduleSearch(stateHolder, searchInput, activity, titleView, targetChannel, displayName, this.dialog, adapterHolder, connectTask, focusInput, flagHolder, recyclerView, 0L)
    }
}
