package app.player

import android.app.Activity
import android.os.SystemClock
import java.lang.ref.WeakReference
import tv.mitalin.iptv.IptvApplication

/**
 * The player that asked for picture-in-picture: it is kept as the app's last (PiP) activity so the
 * login screen and the home screen can bring it back, and as the tracked activity once the system
 * has put it in PiP.
 */
object PipSession {
    /** Uptime of the last PiP request, 0 when none is in progress. */
    @Volatile
    var pipRequestedAt = 0L

    fun setCurrentActivity(activity: Activity) {
        IptvApplication.lastActivity = WeakReference(activity)
        pipRequestedAt = SystemClock.uptimeMillis()
    }

    fun onTvActivityStarted(activity: Activity) {
        IptvApplication.trackedActivity = WeakReference(activity)
    }
}
