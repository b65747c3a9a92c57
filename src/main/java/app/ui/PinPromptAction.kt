package app.ui

import app.host.HostActivity
import app.kotlin.SupportUtils
import app.remote.RemoteDialogs
import kotlin.jvm.internal.Lambda

/**
 * Action selected by [kind]: 0 shows the remote dialog, any other kind shows
 * the message that the content is protected by the family PIN.
 */
class PinPromptAction(private val activity: HostActivity, private val kind: Int) : Lambda<Any>(0), () -> Any {
    override fun invoke(): Any = when (kind) {
        // Any kind other than 0, not just 1, shows the family-PIN message.
        0 -> {
            RemoteDialogs.showRemoteDialog(activity)
            Unit
        }
        else -> {
            SupportUtils.showMessageScreen(activity, "This content is protected. Reopen it to enter the family PIN.")
            Unit
        }
    }
}
