/*
 * Acts as a no-argument callback that launches a new coroutine in the given scope on each call,
 * running ChannelCountUpdater with every captured value passed unchanged.
 */
package app.settings

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.GroupSettingsStore

class LaunchCoroutineAction(
    private val scope: CoroutineScope,
    private val state: Ref.ObjectRef<*>,
    private val view: TextView,
    private val flag: Boolean,
    private val handler: ChannelOrderAdapter,
    private val context: Context,
    private val channel: GroupSettingsStore,
    private val id: Long,
    private val text: String
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the update runs asynchronously and ends if the scope is
        // cancelled.
        scope.launch {
            ChannelCountUpdater(state, view, flag, handler, context, channel, id, text).run()
        }
    }
}
