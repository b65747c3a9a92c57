package app.cast

import android.content.Intent
import android.graphics.Rect
import android.view.View
import app.remote.RemoteControlHandler
import java.net.InetSocketAddress
import java.net.Socket
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Runnables of several screens sharing one class; [kind] picks the body run on [owner] with
 * [arg]: 1 checks that a cached cast device still answers and lists it again, 2 hands the device
 * list to the cast listeners, 7 opens the section a paired phone asked for (a nav_* key),
 * 10 runs an add-on search for the typed query, 11 scrolls an expanded settings section into
 * view.
 */
class DispatchTask(val owner: Any, val kind: Int, val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val manager = owner as CastDiscoveryManager
                val device = arg as CastDevice
                val alive = when (device.protocol) {
                    CastProtocol.GOOGLE_CAST -> manager.fetchEurekaName(device.host)?.let { device.copy(name = it) }
                    CastProtocol.DLNA -> device.takeIf {
                        runCatching { Socket().use { socket -> socket.connect(InetSocketAddress(it.host, it.port), 1500) } }.isSuccess
                    }
                }
                if (alive != null) manager.addDevice(alive)
            }
            2 -> {
                val manager = owner as CastDiscoveryManager
                @Suppress("UNCHECKED_CAST")
                val list = arg as List<CastDevice>
                for (listener in manager.listeners) listener.onItems(list)
            }
            7 -> {
                val handler = owner as RemoteControlHandler
                val target = when (arg as String) {
                    "nav_servers" -> ServersBrowseActivity::class.java
                    "nav_guide" -> EpgGuideActivity::class.java
                    "nav_addons" -> AddonsBrowseActivity::class.java
                    "nav_recordings" -> RecordingsActivity::class.java
                    "nav_vod" -> VodBrowseActivity::class.java
                    "nav_search" -> SearchActivity::class.java
                    "nav_series" -> SeriesBrowseActivity::class.java
                    else -> SportsHubActivity::class.java
                }
                handler.postIntent(Intent(handler.appContext, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            10 -> (owner as AddonSearchActivity).runSearch(arg as String)
            else -> {
                val section = arg as View
                section.requestRectangleOnScreen(Rect(0, 0, section.width, section.height), false)
            }
        }
    }
}
