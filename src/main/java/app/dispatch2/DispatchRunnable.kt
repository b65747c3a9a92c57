/*
 * Runs one of many small deferred jobs, chosen by the integer taskId, against a target object
 * whose expected type depends on that id. A mismatched id and target pair fails with a
 * ClassCastException when run. Several branches poll cast receivers: a Cast channel gets a
 * heartbeat plus a media status request, and a DLNA renderer is asked for position and transport
 * state. Other branches reset playback settings, launch the home screen, show a pairing toast, or
 * make small view changes such as scrolling, focusing and hiding. Ids with no branch, such as 6,
 * 21 to 23, 26 and 27, do nothing.
 */
package app.dispatch2

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import android.widget.Toast
import app.addon.ui.CatalogAdapter
import app.host.HostActivity
import app.cast.CastChannel
import app.cast.CastHlsTranscodeBridge
import app.cast.DispatchLambda
import app.cast.DlnaController
import app.cast.LiveSession
import app.epg2.DeferredAction
import app.epg2.EpgChannelViewHolder
import app.epg2.EpgGuideDialog
import app.epg2.ListUpdateAction
import app.home.channels.CategoryAdapter
import app.home.channels.CategoryViewHolder
import app.kotlin.AppHelpers
import app.remote.PairingController
import app.remote.RemoteControlHandler
import app.ui.AutoRotateController
import java.util.Locale
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.VodLoadingOverlay
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.PlaybackState

/** Runs one of several deferred tasks, picked by [taskId], on [target]. */
class DispatchRunnable(
    val taskId: Int,
    val target: Any
) : Runnable {

    /**
     * Only branch 8 catches exceptions, so a failure in any other branch propagates to whoever
     * runs this Runnable.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                val controller = target as PlaybackLifecycleTracker
                // The reset applies only when startedCount is exactly zero; with one or more
                // started, settings and playback state are left untouched.
                if (controller.startedCount == 0) {
                    IptvSettings.lastRefreshMillis = 0L
                    IptvSettings.lastWriteMillis = 0L
                    IptvSettings.lastErrorMessage = null
                    IptvSettings.lastSourceTag = null
                    PlaybackState.release(false)
                }
            }
            1 -> {
                (target as CastHlsTranscodeBridge).run()
            }
            2 -> {
                (target as DispatchLambda).invoke(null)
            }
            3 -> {
                val channel = target as CastChannel
                // A disconnected channel is skipped entirely. A connected one always gets a PING
                // on the heartbeat namespace, while GET_STATUS needs both a known transportId and
                // a positive mediaSessionId.
                if (channel.connected.get()) {
                    channel.send("receiver-0", "urn:x-cast:com.google.cast.tp.heartbeat", "{\"type\":\"PING\"}")
                    val transportId = channel.transportId
                    if (transportId != null && channel.mediaSessionId > 0) {
                        // getAndIncrement gives each status request its own requestId, so
                        // consecutive polls send, for example, 7 and then 8.
                        channel.send(transportId, "urn:x-cast:com.google.cast.media", "{\"type\":\"GET_STATUS\",\"requestId\":" + channel.requestIds.getAndIncrement() + "}")
                    }
                }
            }
            4 -> {
                val controller = target as DlnaController
                // Polling happens only while active is set and the device exposes an AVTransport
                // control URL; otherwise neither state nor listener is touched.
                if (controller.active.get()) {
                    val controlUrl = controller.device.avTransportControlUrl
                    if (controlUrl != null) {
                        val positionResponse = controller.sendSoapRequest(controlUrl, "urn:schemas-upnp-org:service:AVTransport:1", "GetPositionInfo", "<InstanceID>0</InstanceID>")
                        val transportResponse = controller.sendSoapRequest(controlUrl, "urn:schemas-upnp-org:service:AVTransport:1", "GetTransportInfo", "<InstanceID>0</InstanceID>")
                        // A poll counts as failed only when both SOAP calls return null, and any
                        // single reply resets retryCount to 0. Stopping on failures also requires
                        // released, so a renderer that never reported PLAYING or PAUSED keeps
                        // being polled. For example, the fourth failure in a row after playback
                        // started gives a count of 4 and stops without notifying.
                        if (positionResponse == null && transportResponse == null) {
                            if (controller.retryCount.incrementAndGet() >= 4 && controller.released.get()) {
                                controller.stop(notify = false)
                                return
                            }
                        } else {
                            controller.retryCount.set(0)
                        }
                        if (positionResponse != null) {
                            val relTime = DlnaController.extractTagValue(xml = positionResponse, tag = "RelTime")?.let { DlnaController.parseTimeToMillis(label = it) }
                            val duration = DlnaController.extractTagValue(xml = positionResponse, tag = "TrackDuration")?.let { DlnaController.parseTimeToMillis(label = it) }
                            // A RelTime of 0 is accepted as a position, but a duration must be
                            // positive, so a zero TrackDuration keeps the previous durationMs.
                            if (relTime != null && relTime >= 0) controller.state = controller.state.copy(positionMs = relTime)
                            if (duration != null && duration > 0) controller.state = controller.state.copy(durationMs = duration)
                        }
                        if (transportResponse != null) {
                            val upperState = (DlnaController.extractTagValue(xml = transportResponse, tag = "CurrentTransportState") ?: "").uppercase(Locale.ROOT)
                            // released is set here, before the stop check, so a later STOPPED or
                            // NO_MEDIA_PRESENT ends the session but one seen before any playback
                            // does not.
                            if (upperState.contains("PLAYING") || upperState.contains("PAUSED")) controller.released.set(true)
                            if (controller.released.get() && (upperState.contains("STOPPED") || upperState.contains("NO_MEDIA_PRESENT"))) {
                                controller.stop(notify = false)
                                return
                            }
                            // Matching uses contains in this order, so a state such as
                            // PAUSED_PLAYBACK maps to PAUSED. An unknown or missing state keeps
                            // the previous playerState.
                            val playerState = when {
                                upperState.contains("PLAYING") -> "PLAYING"
                                upperState.contains("PAUSED") -> "PAUSED"
                                upperState.contains("TRANSITIONING") -> "BUFFERING"
                                upperState.contains("STOPPED") -> "IDLE"
                                else -> controller.state.playerState
                            }
                            controller.state = controller.state.copy(playerState = playerState)
                        }
                        // The listener fires on every poll that was not stopped, including polls
                        // where both requests failed and the state did not change.
                        controller.stateListener.invoke(controller.state)
                    }
                }
            }
            5 -> {
                (target as LiveSession).pump()
            }
            7 -> {
                val handler = target as RemoteControlHandler
                val context = handler.appContext
                val launchIntent = Intent(context, TvHomeActivity::class.java).apply {
                    // NEW_TASK lets startActivity work from a non-Activity context. SINGLE_TOP
                    // with CLEAR_TOP reuses an existing TvHomeActivity at the top of its task
                    // instead of stacking a new one.
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("extra_remote_tune", true)
                }
                context.startActivity(launchIntent)
            }
            8 -> {
                val deviceName = target as String
                // A failed dismissal is passed to wrapFailure and does not prevent the toast
                // below.
                try { PairingController.dialogRef?.get()?.dismiss() } catch (error: Throwable) { AppHelpers.wrapFailure(error) }
                // The toast needs a live, non-finishing activity from the weak reference;
                // otherwise the pairing goes unannounced.
                val activity = PairingController.activityRef?.get()?.takeIf { !it.isFinishing }
                if (activity != null) {
                    Toast.makeText(activity, "$deviceName paired", Toast.LENGTH_SHORT).show()
                }
            }
            9 -> {
                val activity = target as AddonLibraryActivity
                // Library observation starts only in TV mode and only while the activity is still
                // alive.
                if (!activity.isFinishing && !activity.isDestroyed && activity.isTvMode) {
                    activity.observeLibrary()
                }
            }
            10 -> {
                (target as CatalogAdapter).notifyDataSetChanged()
            }
            11 -> {
                val activity = target as AddonSettingsActivity
                // The saved scrollY is restored with horizontal offset 0; nothing happens if the
                // scroll view is null.
                activity.contentScroll?.scrollTo(0, activity.scrollY)
            }
            12 -> {
                val controller = target as AutoRotateController
                val activity = controller.activity as HostActivity
                // The rotation action runs only while the host activity is alive and holds window
                // focus.
                if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return
                (controller.rotateAction as () -> Any?).invoke()
            }
            13 -> {
                val dialog = target as EpgGuideDialog
                // Resetting the group list to the top happens only while the dialog is showing and
                // ready is false.
                if (dialog.dialog.isShowing && !dialog.ready) {
                    dialog.groupList.scrollToPosition(0)
                }
            }
            14, 15 -> {
                (target as ListUpdateAction).invoke()
            }
            16 -> {
                val holder = target as EpgChannelViewHolder
                // Clearing scrollRunnable and translationX returns the title to its resting
                // position and drops the stored task reference.
                holder.scrollRunnable = null
                holder.titleView.translationX = 0f
            }
            17 -> {
                val adapter = target as CategoryAdapter
                val recyclerView = adapter.recyclerView ?: return
                // The focused view is mapped to its containing item and then to its ViewHolder;
                // focus outside any item gives null, which counts as not detaching.
                val focused = recyclerView.findFocus()?.let { recyclerView.findContainingItemView(it)?.let { view -> recyclerView.getChildViewHolder(view) } }
                val shouldDetach = (focused as? CategoryViewHolder)?.boundFocused == true
                // Selection states are refreshed only when the isDetaching flag actually changes,
                // so repeated runs with the same focus cost nothing.
                if (adapter.isDetaching != shouldDetach) {
                    adapter.isDetaching = shouldDetach
                    adapter.refreshSelectionStates()
                }
            }
            18 -> {
                (target as DeferredAction).invoke()
            }
            19 -> {
                (target as VodLoadingOverlay).visibility = View.GONE
            }
            20 -> {
                (target as SearchActivity).showVoiceSearch()
            }
            24 -> {
                (target as ServerManagerActivity).btnAdd.requestFocus()
            }
            25 -> {
                val activity = target as SettingsHubActivity
                // A finishing or destroyed settings screen is left alone, so a late run does not
                // write to a dead footer.
                if (activity.isFinishing || activity.isDestroyed) return
                activity.footerLabel?.text = activity.prefsManager.getLastAccountSyncStatus()
            }
            28 -> {
                val diagnosticsDialog = target as ScrollView
                // Returns the scroll view to its top-left origin with an animated scroll.
                diagnosticsDialog.smoothScrollTo(0, 0)
            }
        }
    }
}
