/*
 * Callback on a weak reference, with the branch chosen by kind. Kind 0 takes a PlaybackException
 * and returns whether playback moved to a backup host. Kind 1 toggles a TextView's loading state
 * and any other kind sets its overlay message, and both return Unit. A cleared reference makes
 * kind 0 return false and the other kinds do nothing.
 */
package app.player

import android.widget.TextView
import androidx.media3.common.PlaybackException
import java.lang.ref.WeakReference
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackErrorUtils
import tv.mitalin.iptv.util.PlaybackState

class PlayerUiCallback(private val ref: WeakReference<*>, private val kind: Int) : (Any?) -> Any {
    override fun invoke(arg: Any?): Any {
        when (kind) {
            0 -> {
                val error = arg as PlaybackException
                val activity = ref.get() as PlayerActivity? ?: return false
                // Retry on a backup host only for the playlist stream currently bound to the shared player.
                if (activity.playlistId == 0L) return false
                // These HTTP statuses and connection-limit messages return false at once, so no
                // backup host is tried for them.
                val httpCode = PlaybackErrorUtils.getHttpResponseCode(error)
                if (listOf<Int?>(401, 403, 429, 509, 511).contains(httpCode) ||
                    IptvSettings.isConnectionLimitError(error.message) ||
                    IptvSettings.isConnectionLimitError(error.cause?.message)
                ) return false
                val player = activity.player
                if (player == null || PlaybackState.player !== player ||
                    PlaybackState.lastPositionMs != activity.playlistId ||
                    PlaybackState.lastErrorCode != activity.streamId
                ) return false
                val settings = PlaylistSettingsStore(activity).getSettings(activity.playlistId)
                // With no backup hosts configured, the result is whatever handleStreamFailure
                // returns.
                if (settings.backupHosts.isEmpty()) return activity.handleStreamFailure(player)
                // The URL actually loaded in the player is preferred over the activity's stored
                // streamUrl.
                val currentUrl = player.currentMediaItem?.localConfiguration?.uri?.toString()
                    ?: activity.streamUrl
                val tried = activity.triedBackupHosts
                // Takes the first candidate whose host is not yet in triedBackupHosts, and
                // recording it below makes the next error move on. For example, with candidates on
                // hosts A and B, the first error picks A, the second picks B and the third calls
                // handleStreamFailure.
                val candidate = IptvSettings.buildStreamCandidates(currentUrl, settings.backupHosts)
                    .firstOrNull { !tried.contains(it.host) }
                    ?: return activity.handleStreamFailure(player)
                tried.add(candidate.host)
                activity.streamUrl = candidate.url
                activity.switchStreamUrl(player, candidate.url)
                return true
            }

            1 -> {
                val active = arg as Boolean
                (ref.get() as TextView?)?.let { textView -> PlaybackErrorUtils.setLoadingVisibility(textView, active) }
            }

            else -> {
                val message = arg as String
                (ref.get() as TextView?)?.let { textView -> PlaybackErrorUtils.setOverlayMessage(textView, message) }
            }
        }
        return Unit
    }
}
