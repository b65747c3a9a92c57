/*
 * Wraps the activity in a suspending function object whose invocation returns whatever
 * AddonPlayerActivity.resolveStreamSource yields for it.
 */
package app.player

import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class AddonPlayerLaunchCallback(private val activity: AddonPlayerActivity) : suspend () -> Any? {

    override suspend fun invoke(): Any? {
        return AddonPlayerActivity.resolveStreamSource(activity)
    }
}
