/*
 * Runs one of several cleanup actions when a dialog is dismissed, chosen by mode, with first and
 * second cast to the types that mode expects. Modes 0 and 3 detach and stop network service
 * discovery. Modes 1, 4, 6 and 7 drop listeners, callbacks, dialog references or jobs, modes 2 and
 * 5 may run a follow-up callback, and any other mode scrolls a series screen to an episode. A mode
 * paired with the wrong argument types fails with a ClassCastException.
 */
package app.cast

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.nsd.NsdManager
import android.os.Handler
import app.epg2.CenterKeyDialog
import app.epg2.ChannelMenu
import app.remote.DiscoveryManager
import app.remote.PairingController
import app.settings.PlaylistAddDialogAction
import app.settings.SettingsHubAction4
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.BackgroundSync
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class MultiActionDismissListener(val first: Any?, val mode: Int, val second: Any?) :
    DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        when (mode) {
            0 -> {
                val manager = first as CastDiscoveryManager
                val listener = second as CastDeviceListener
                manager.removeListener(listener)
                BackgroundSync.logBackground(manager.appContext, "cast discovery stop requested")
                val nsd = manager.appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
                val registered = manager.nsdListener
                manager.nsdListener = null
                // getAndSet(false) both tests and clears the started flag, so discovery is stopped
                // at most once even if dismiss fires again. Failures from the platform call are
                // swallowed.
                if (nsd != null && registered != null && manager.started.getAndSet(false)) {
                    runCatching { nsd.stopServiceDiscovery(registered) }
                }
                runCatching { if (manager.multicastLock?.isHeld == true) manager.multicastLock?.release() }
            }
            1 -> {
                val manager = first as CastDiscoveryManager
                val listener = second as CastStatusCallback
                manager.removeListener(listener)
            }
            2 -> {
                val dialog = first as Dialog
                val onDismiss = second as SettingsHubAction4?
                if (PairingController.dialogRef?.get() === dialog) PairingController.dialogRef = null
                onDismiss?.invoke()
            }
            3 -> {
                val job = first as Job
                val manager = second as DiscoveryManager
                job.cancel()
                val nsd = manager.nsdManager
                val listener = manager.discoveryListener
                // The manager's fields are cleared before discovery is stopped, so it reads as
                // idle even if stopServiceDiscovery fails inside runCatching.
                manager.nsdManager = null
                manager.discoveryListener = null
                manager.pendingServices.clear()
                manager.resolving.set(false)
                if (nsd != null && listener != null) {
                    runCatching { nsd.stopServiceDiscovery(listener) }
                }
            }
            4 -> {
                val pending = first as Ref.ObjectRef<Runnable?>
                val handler = second as Handler
                pending.element?.let { handler.removeCallbacks(it) }
            }
            5 -> {
                val waitingForListener = first as Ref.BooleanRef
                val refreshUi = second as PlaylistAddDialogAction
                // The refresh is skipped while waitingForListener is set.
                if (!waitingForListener.element) refreshUi()
            }
            6 -> {
                val menu = first as ChannelMenu
                val dialog = second as CenterKeyDialog
                // The identity check keeps a newer menu dialog from being forgotten.
                if (menu.menuDialog === dialog) menu.menuDialog = null
            }
            7 -> {
                val loadJob = first as Ref.ObjectRef<Job?>
                val mutationJob = second as Ref.ObjectRef<Job?>
                loadJob.element?.cancel()
                mutationJob.element?.cancel()
            }
            else -> {
                val activity = first as SeriesDetailActivity
                val episode = second as SeriesEpisode
                activity.scrollToEpisode(episode.episodeNum)
            }
        }
    }
}
