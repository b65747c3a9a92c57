package app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.util.DisplayHelper

/**
 * The OnShowListener that fires when the group-picker dialog becomes visible.
 * It requests focus on the EditText if [focusInput] is true, otherwise
 * passes the dialog window's decor view to
 * [DisplayHelper.disableTouchFocusRecursive], then calls
 * [LogoDialogs.applyFilters] to wire up the dialog.
 */
class DialogShowListener(
    private val flagHolder: Ref.BooleanRef,
    private val items: List<*>,
    private val stateHolder: Ref.ObjectRef<*>,
    private val activity: HostActivity,
    private val adapterHolder: Ref.ObjectRef<*>,
    private val titleView: TextView,
    private val view1: TextView,
    private val dismissHolder: Ref.ObjectRef<*>,
    private val spinner: LinearLayout,
    private val emptyView: Ref.ObjectRef<*>,
    private val searchInput: EditText,
    private val view2: TextView,
    private val displayName: String,
    private val dialog: Dialog,
    private val previousIndexHolder: Ref.ObjectRef<Any?>,
    private val callbackHolder: ChannelAdapter,
    private val focusInput: Boolean,
    private val recyclerView: RecyclerView
) : DialogInterface.OnShowListener {
    /**
     * This runs on every show of the dialog, so the focus step and the binding repeat each time.
     */
    override fun onShow(dialog: DialogInterface) {
        // With focusInput the search field takes focus; otherwise touch focus is disabled across
        // the window's whole view tree.
        if (focusInput) {
            searchInput.requestFocus()
        } else {
            // This uses the dialog captured at construction, not the onShow argument; a missing
            // window passes a null view.
            val window: Window? = this.dialog.window
            val decor: View? = window?.decorView
            DisplayHelper.disableTouchFocusRecursive(decor)
        }
        // Hand off to the main dialog-binding routine.
        LogoDialogs.applyFilters(stateHolder, searchInput, activity, titleView, items, displayName, adapterHolder, dismissHolder, this.dialog, emptyView, previousIndexHolder, callbackHolder, focusInput, flagHolder, recyclerView, view1, view2, spinner, 0L, false)
    }
}
