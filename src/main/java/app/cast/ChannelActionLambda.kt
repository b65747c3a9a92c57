/*
 * Packs several unrelated callbacks into one function object. The integer kind picks a branch in
 * invoke, and six untyped slots hold whatever that branch casts them back to. Kind 0 handles a
 * cast connection result, kind 1 sends playback to a TV once a PIN is entered, kind 2 saves a logo
 * source, kind 3 applies a group rename, and any other kind merges one channel into a map of web
 * channels. Slots must be filled in the order the chosen branch reads them, because a mismatch
 * fails only when the callback runs.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.host.HostActivity
import app.remote.DiscoveryManager
import app.remote.PairedTvRecord
import app.remote.PlayMediaRequest
import app.remote.playOnTv
import app.settings.DialogController
import app.ui.LogoDialogs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.EpgSyncHelper
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.LogoSourceStore
import tv.mitalin.iptv.data.WebChannel
import tv.mitalin.iptv.data.WebGroup
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class ChannelActionLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Builds a kind 0 callback; the slots keep the parameter order, so first is the activity and
     * sixth the status label.
     */
    constructor(
        activity: Activity,
        device: CastDevice,
        onConnected: (CastDevice) -> Unit,
        dialog: Dialog,
        row: LinearLayout,
        statusView: TextView,
    ) : this(activity, device, onConnected, dialog, row, statusView, 0)

    /**
     * Builds a kind 2 callback. onChanged goes into third, activity into fourth, channel into
     * fifth and logoSource into sixth, which is the layout branch 2 reads.
     */
    constructor(
        urlInput: EditText,
        nameInput: EditText,
        activity: HostActivity,
        channel: Channel,
        logoSource: String,
        onChanged: () -> Unit,
    ) : this(urlInput, nameInput, onChanged, activity, channel, logoSource, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val ok = p1 as Boolean
                val activity = first as Activity
                // Ignores the result once the activity is finishing or destroyed, so no toast,
                // callback or dismissal runs against it.
                if (activity.isFinishing || activity.isDestroyed) return Unit
                val device = second as CastDevice
                val name = device.name
                // On success the device is handed on before the dialog closes. On failure the row
                // is re-enabled and relabelled Retry so it can be tapped again.
                if (ok) {
                    Toast.makeText(activity, "Casting to $name", Toast.LENGTH_SHORT).show()
                    (third as (CastDevice) -> Unit).invoke(device)
                    (fourth as Dialog).dismiss()
                } else {
                    (fifth as LinearLayout).isEnabled = true
                    (sixth as TextView).text = "Retry"
                    Toast.makeText(activity, "Could not connect to $name", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val enteredPin = p1 as String
                val deviceId = first as String
                val activity = second as HostActivity
                val discoveryManager = third as DiscoveryManager
                val request = fourth as PlayMediaRequest
                val record = sixth as PairedTvRecord
                val onDone = fifth as () -> Unit
                // The send runs in the activity's lifecycleScope, so it is cancelled if that
                // activity is destroyed first.
                activity.lifecycleScope.launch {
                    playOnTv(discoveryManager, request, enteredPin, deviceId, activity, onDone, record)
                }
            }
            2 -> {
                val handle = p1 as DialogController
                fun value(view: EditText): String = view.text?.toString().orEmpty()
                val urlView = first as EditText
                val urlInput = value(urlView)
                val nameInput = value(second as EditText)
                val activity = fourth as HostActivity
                val result = LogoSourceStore(activity).addSource(nameInput, urlInput)
                // On failure the dialog stays open and the error is shown on the URL field. The
                // fallback text is used only when the exception has no message.
                if (result.isFailure) {
                    val message = result.exceptionOrNull()?.message
                        ?: "Enter a valid http:// or https:// URL."
                    urlView.error = message
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    return Unit
                }
                AccountSyncManager.saveAccountChange(activity.applicationContext)
                handle.dismissDialog()
                LogoDialogs.show(activity, fifth as Channel, sixth as String, null, third as () -> Unit)
            }
            3 -> {
                val newName = p1 as String
                val trimmed = newName.trim()
                val playlist = second as PlaylistEntity
                val playlistId = playlist.id
                // A blank name, or one equal to fourth, stores null and clears the rename. For
                // example, "  News " with fourth "News" trims to "News" and yields null.
                val customName = if (!trimmed.isBlank() && trimmed != fourth as String?) {
                    trimmed
                } else {
                    null
                }
                (first as GroupSettingsStore).setRenamedName(playlistId, third as String, customName)
                val activity = fifth as SettingsHubActivity
                activity.onSettingsChanged()
                AccountSyncManager.saveAccountChange(activity.applicationContext)
                activity.refreshPlaylist(
                    playlist,
                    third as String,
                    fourth as String,
                    sixth as String,
                    "grpch:rename_group",
                )
            }
            else -> {
                val channel = p1 as Channel
                val dedupedUrl = (first as EpgSyncHelper?)?.dedupeStreamUrl(channel.streamUrl)
                val prefix = second as String
                // Channels with the same deduped URL share a key and collapse into one entry.
                // Without a deduped URL the key uses stableKey of the stream id: prefix "p" and
                // stream id 42 give "p-c-" followed by stableKey("42").
                val key =
                    if (dedupedUrl != null) {
                        "$prefix-c-u-$dedupedUrl"
                    } else {
                        "$prefix-c-${AccountSyncManager.stableKey(channel.streamId.toString())}"
                    }
                // Falls back to the first group's id when the category has no mapping, and to null
                // when the group list is also empty.
                val groupId = (third as HashMap<Any?, String>)[channel.categoryId]
                    ?: (fourth as ArrayList<WebGroup>).firstOrNull()?.id
                val channels = fifth as LinkedHashMap<String, WebChannel>
                val existing = channels[key]
                val counter = sixth as Ref.IntRef
                // A duplicate only gains the new group id, and only if that id isn't already
                // listed; its name and position stay as first stored.
                if (existing != null) {
                    if (groupId != null &&
                        !existing.groupIds.contains(groupId)
                    ) {
                        channels[key] =
                            existing.copy(groupIds = existing.groupIds + groupId)
                    }
                } else {
                    val trimmedName = channel.name.take(512)
                    // Blank names are numbered from the counter, so with counter 4 the entry is
                    // named "Channel 5".
                    val name = if (trimmedName.isBlank()) "Channel ${counter.element + 1}" else trimmedName
                    val groupIds = listOfNotNull(groupId)
                    val tvgId = channel.tvgId?.take(256)?.takeIf { !it.isBlank() }
                    val streamId = channel.streamId.toString().take(128)
                    channels[key] =
                        WebChannel(
                            key,
                            prefix,
                            groupIds,
                            groupId,
                            name,
                            null,
                            tvgId,
                            streamId,
                            counter.element,
                            dedupedUrl,
                        )
                }
                // Counts every channel seen, duplicates included, so later positions and fallback
                // numbers skip past merged ones.
                counter.element++
                return true
            }
        }
        return Unit
    }
}
