package app.player

import android.app.Activity
import tv.mitalin.iptv.IptvApplication

/** What a player screen does when the user leaves it for good. */
object PlayerExitHelper {
    /** A player that closes stops counting as the app's picture-in-picture screen. */
    fun onExit(activity: Activity) {
        if (IptvApplication.lastActivity?.get() === activity) IptvApplication.lastActivity = null
    }
}
