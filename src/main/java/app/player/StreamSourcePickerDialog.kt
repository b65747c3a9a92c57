/*
 * Looks up the other sources of a channel and lets the user pick one from a titled list. The
 * lookup runs on the IO dispatcher inside the suspend show, so callers start it from a coroutine.
 * The dialog is then built on the caller's context.
 */
package app.player

import android.content.Context
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources

/**
 * Lists the other sources of the playing channel (the same channel on the other playlists of the
 * profile) and hands the one picked to [onPick]. Back cancels through [onCancel]; Left closes the
 * list through [onLeft].
 */
class StreamSourcePickerDialog(
    private val context: Context,
    private val onPick: (Channel) -> Unit,
    private val onCancel: () -> Unit,
    private val onLeft: () -> Unit,
) {
    suspend fun show(channelName: String, playlistId: Long, streamId: Int, tvgId: String?) {
        val sources = MultiviewSources(context)
        val alternatives = withContext(Dispatchers.IO) {
            // When the channel cannot be resolved, a bare Channel is built from the passed name,
            // stream id, tvg id and playlist, so the alternative search still has something to
            // match.
            val primary = sources.resolve(MultiviewSourceId(playlistId, streamId), resolveLink = false)
                ?: Channel(streamId, channelName, null, "", tvgId, 0, "", playlistId = playlistId)
            val labels = sources.playlists().associate { it.id to it.label }
            // Ids that no longer resolve are dropped. A playlist with no label gets an empty one.
            ChannelHelper.findAlternativeSources(context, sources, primary).mapNotNull { id ->
                sources.resolve(id, resolveLink = false)?.let { it to (labels[it.playlistId] ?: "") }
            }
        }
        // With nothing to offer, the caller hears onCancel after the toast, as if the user had
        // backed out.
        if (alternatives.isEmpty()) {
            Toast.makeText(context, R.string.source_picker_none, Toast.LENGTH_SHORT).show()
            onCancel()
            return
        }
        // For example, "News" on a playlist labelled "Home" reads "News  •  Home"; a blank label
        // shows just "News".
        val items = alternatives.map { (channel, label) -> if (label.isBlank()) channel.name else "${channel.name}  \u2022  $label" }
        // The index that setItems hands back matches alternatives, since items keeps its order.
        val dialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.source_picker_title, channelName))
            .setItems(items.toTypedArray()) { _, which -> onPick(alternatives[which].first) }
            .setOnCancelListener { onCancel() }
            .create()
        // Only the release of Left is consumed. Every other key returns false, so Back still
        // cancels through the cancel listener.
        dialog.setOnKeyListener { d, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && event.action == KeyEvent.ACTION_UP) {
                d.dismiss()
                onLeft()
                true
            } else false
        }
        dialog.show()
    }
}
