/*
 * Routes dialog button clicks to ChannelDialogs. Modes 0 and 1 submit a new group name from an
 * EditText and differ only in the final flag passed to submitNewGroup. Mode 2 opens the
 * add-to-group dialog. Each branch casts the untyped fields back to the types its constructor
 * took.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.EditText
import app.search.DispatchAction
import kotlin.jvm.internal.Ref

internal class DialogClickListener private constructor(
    private val mode: Int,
    private val target: Any?,
    private val context: Context,
    private val callback: Any?,
    private val requestId: Long,
    private val owner: Any?,
    private val extra: Any?
) : View.OnClickListener {

    /**
     * Always builds mode 2: target is the string passed to the dialog, callback the optional
     * string, owner the completion lambda and extra the object ref.
     */
    constructor(
        context: Context,
        requestId: Long,
        target: String,
        callback: String?,
        owner: () -> Unit,
        extra: Ref.ObjectRef<*>
    ) : this(2, target, context, callback, requestId, owner, extra)

    /**
     * The caller passes the mode here; 0 and 1 pick the submit branches, and any other value falls
     * into the add-to-group branch, which would then fail its casts.
     */
    constructor(
        text: EditText,
        context: Context,
        flag: Ref.BooleanRef,
        requestId: Long,
        dialog: Dialog,
        action: SettingsCallbackAction,
        mode: Int
    ) : this(mode, text, context, flag, requestId, dialog, action)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // The last argument is false here and true in mode 1; the arguments are otherwise
                // identical.
                ChannelDialogs.submitNewGroup(
                    target as EditText,
                    context,
                    callback as Ref.BooleanRef,
                    requestId,
                    owner as Dialog,
                    extra as SettingsCallbackAction,
                    false
                )
            }
            1 -> {
                ChannelDialogs.submitNewGroup(
                    target as EditText,
                    context,
                    callback as Ref.BooleanRef,
                    requestId,
                    owner as Dialog,
                    extra as SettingsCallbackAction,
                    true
                )
            }
            else -> {
                // Pairs the completion lambda with the ref so the add-to-group dialog calls both
                // through one closure.
                val action = DispatchAction(owner as () -> Unit, extra as Ref.ObjectRef<*>)
                ChannelDialogs.showAddToGroupDialog(
                    context,
                    requestId,
                    target as String,
                    callback as String?,
                    { action.invoke() }
                )
            }
        }
    }
}
