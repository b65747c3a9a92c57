/*
 * Runs one of three channel-menu actions, chosen by kind. Kind 0 loads the channel info on the
 * activity's lifecycle scope. Kind 1 opens a menu whose title comes from resources and whose
 * callback dispatches on the channel. Any other value shows the logo dialog. Every branch returns
 * Unit to satisfy Function0<Any>.
 */
package app.epg2

import app.host.HostActivity
import androidx.lifecycle.lifecycleScope
import app.tracking.DispatchLambda
import app.ui.LogoDialogs
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Channel
import kotlin.jvm.internal.Lambda

/**
 * Channel action run from the channel menu; [kind] selects the action.
 */
class ChannelActionLambda(
    val controller: ChannelMenu,
    val channel: Channel,
    val label: String,
    val kind: Int,
) : Lambda<Any>(0), Function0<Any> {
    /**
     * Fixes kind to 1, the menu action; label and channel come in the opposite order from the
     * primary constructor.
     */
    constructor(controller: ChannelMenu, label: String, channel: Channel) : this(controller, channel, label, 1)
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val scope = controller.activity.lifecycleScope
                // The coroutine is tied to the activity lifecycle, so it is cancelled when the
                // activity is destroyed.
                scope.launch { controller.loadChannelInfo(channel, label) }
                return Unit
            }
            1 -> {
                val title = controller.activity.getString(R.string.context_menu_title)
                controller.showMenu(
                    title,
                    label,
                    false,
                    DispatchLambda(
                        channel,
                        8,
                        controller,
                    ),
                )
                return Unit
            }
            else -> {
                // Casts the menu's activity to HostActivity, so any other activity type throws
                // ClassCastException here.
                LogoDialogs.show(
                    controller.activity as HostActivity,
                    channel,
                    label,
                    null,
                    ActionLambda(controller, 0),
                )
                return Unit
            }
        }
    }
}
