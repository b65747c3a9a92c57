/*
 * Finishes a cast attempt posted to the main handler. Success refreshes the cast notification and
 * tells listeners. Failure clears the current device and request, stops the proxy, releases the
 * locks and cancels the notification. onDone receives the result either way.
 */
package app.cast

import android.app.NotificationManager
import android.content.Context
import app.compat.StreamHelper

class SessionEndRunnable(val connected: Boolean, val manager: CastDiscoveryManager, val onDone: ChannelActionLambda, val session: CastDevice, val media: CastMediaRequest) : Runnable {

    override fun run() {
        if (connected) {
            StreamHelper.updateCastNotification(manager.appContext)
            manager.listeners.forEach { listener -> listener.onUpdate(session, media) }
        } else {
            manager.currentDevice = null
            manager.currentSession = null
            manager.proxy.stop()
            manager.releaseLocks()
            (manager.appContext.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(8409)
        }
        onDone(connected)
    }
}
