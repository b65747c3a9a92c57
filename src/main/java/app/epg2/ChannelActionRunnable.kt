/*
 * Runs one channel menu action for a single channel when invoked with no arguments, and the
 * numeric mode chooses which action. Each action takes the activity, navigator and callbacks from
 * the ChannelMenu presenter, and most of them end with refreshCallback so the list shows the
 * change.
 */
package app.epg2

import app.host.HostActivity
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelStateStore

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.addon.ui.KeyNavLambda
import app.organiser.EpgAssignDialogs
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.model.Channel

class ChannelActionRunnable(
    private val presenter: ChannelMenu,
    private val channel: Channel,
    private val mode: Int,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Mode 0 toggles the favourite, 1 hides the channel, 2 assigns an EPG, 3 opens the guide
        // and 4 opens an external player. Any other value falls through to
        // channelSelectedCallback.
        when (mode) {
            0 -> presenter.navigator.toggleFavourite(channel) { _ -> presenter.refreshCallback() }
            1 -> {
                ChannelStateStore(presenter.activity).setHidden(channel.playlistId, channel.streamId, true)
                // The hidden flag is stored first, then the account change is saved through the
                // application context, and only after both does the list refresh.
                AccountSyncManager.saveAccountChange(presenter.activity.applicationContext)
                presenter.refreshCallback()
            }
            2 -> EpgAssignDialogs.showAssignEpgDialog(presenter.activity, channel) { presenter.refreshCallback() }
            3 -> {
                // The cast throws ClassCastException if the presenter's activity is not a
                // HostActivity.
                EpgGuideDialog(presenter.activity as HostActivity, {}, KeyNavLambda(2, presenter))
                    .show(channel.streamId, channel.playlistId)
            }
            4 -> {
                ChannelMenu.launchChannelMenu(presenter, channel) { resolved ->
                    try {
                        val intent = Intent("android.intent.action.VIEW")
                            .setDataAndType(
                                Uri.parse((resolved as Channel).streamUrl),
                                "video/*",
                            )
                        presenter.activity.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        // If no installed app handles the intent, the no_player_app message is
                        // shown and the exception goes no further.
                        ChannelMenu.showError(presenter, presenter.activity.getString(R.string.no_player_app))
                    }
                }
            }
            else -> presenter.channelSelectedCallback(channel)
        }
    }
}
