/*
 * Routes stream-screen events from AddonStreamsActivity to one of five behaviours chosen by mode.
 * Mode 0 focuses a stream row, 1 plays a stream, and 2 mirrors the focused stream's provider into
 * the provider list. Mode 3 moves focus into the provider list, and any other mode may open a
 * per-stream options dialog. Every mode reads or writes state held on the activity, such as
 * streamAdapter, providerAdapter, focusedStreamIndex, needsRefresh and lastAddonName. Only mode 3
 * returns a meaningful value, a Boolean; the rest return Unit.
 */
package app.addon.ui

import android.app.AlertDialog
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.DialogHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.isPlayableWithDebrid
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

/**
 * One instance serves one mode fixed at construction. param is cast to the type that mode expects,
 * so passing the wrong type throws ClassCastException.
 */
class AddonStreamCallback(
    private val activity: AddonStreamsActivity,
    private val mode: Int
) : Function1<Any?, Any> {

    override fun invoke(param: Any?): Any {
        when (mode) {
            0 -> {
                // param is the addon name to jump to, or null to take the first row.
                val selectAddonName = param as String?
                val itemCount = activity.streamAdapter.streams.size
                // With no streams there is nothing to focus, so focusedStreamIndex stays untouched
                // and no scroll happens.
                if (itemCount != 0) {
                    // First stream of the requested addon, or the first stream overall
                    val targetIndex = if (selectAddonName != null) {
                        (0 until itemCount).firstOrNull { activity.streamAdapter.getStream(it)?.addonName == selectAddonName } ?: 0
                    } else {
                        0
                    }
                    // Example: rows from addons A, A, B with name B give index 2, while an unknown
                    // name C falls back to 0.
                    activity.focusedStreamIndex = targetIndex
                    activity.recyclerStreams.scrollToPosition(targetIndex)
                    // The scroll only takes effect on the next layout pass, so the view holder is
                    // looked up in a posted runnable. If it is still not bound, focus is left
                    // where it was.
                    activity.recyclerStreams.post(Runnable {
                        activity.recyclerStreams.findViewHolderForAdapterPosition(targetIndex)?.itemView?.requestFocus()
                    })
                }
                return Unit
            }
            1 -> {
                val stream = param as AddonStream
                // Plays at once, without the options dialog that the default mode may open.
                activity.playStream(stream, false)
                return Unit
            }
            2 -> {
                // param is the adapter position of the stream that just took focus. Negative
                // values, such as RecyclerView's NO_POSITION, are ignored.
                val position = param as Int
                if (position < 0) {
                    return Unit
                }
                // The focused index is recorded before the null check, so it tracks the position
                // even when no stream can be read there.
                activity.focusedStreamIndex = position
                val stream = activity.streamAdapter.getStream(position)
                if (stream == null) {
                    return Unit
                }
                val providerName: String? = stream.addonName
                // Only trigger provider refresh if:
                // 1. We have a provider name
                // 2. We're not already refreshing OR this is a different provider
                if (providerName != null) {
                    // needsRefresh and lastAddonName act as a latch. Moving between streams of the
                    // same addon while the flag is set does nothing, while reaching another
                    // addon's stream updates both and re-syncs the provider list.
                    if (!activity.needsRefresh || providerName != activity.lastAddonName) {
                        activity.needsRefresh = true
                        activity.lastAddonName = providerName

                        // Update provider adapter selection, but DON'T steal focus
                        val providerAdapter = activity.providerAdapter
                        if (providerAdapter.selectedValue != providerName) {
                            // The old index is found before selectedValue changes, because
                            // afterwards the lookup would match the new provider instead.
                            val previousIndex = providerAdapter.items.indexOfFirst { it.value == providerAdapter.selectedValue }
                            providerAdapter.selectedValue = providerName
                            val newIndex = providerAdapter.items.indexOfFirst { it.value == providerName }
                            // Both the old and the new rows are rebound so the highlight moves. A
                            // value missing from items gives -1, and that notify is skipped.
                            if (previousIndex >= 0) {
                                providerAdapter.notifyItemChanged(previousIndex)
                            }
                            if (newIndex >= 0) {
                                providerAdapter.notifyItemChanged(newIndex)
                            }
                        }
                        // Scroll the provider list, don't request focus
                        val targetIndex = activity.providerAdapter.indexOfValue(providerName)
                        if (targetIndex >= 0) {
                            // Smooth scrolling only moves the list, so focus stays on the stream
                            // row being navigated.
                            activity.recyclerProviders.smoothScrollToPosition(targetIndex)
                        }
                    }
                }
                return Unit
            }
            3 -> {
                // param is the position of the stream whose provider row should take focus.
                val currentIndex = param as Int
                val stream = activity.streamAdapter.getStream(currentIndex)
                var success = false
                if (stream != null) {
                    val addonNameSelected: String? = stream.addonName
                    if (addonNameSelected != null) {
                        val targetIndex = activity.providerAdapter.indexOfValue(addonNameSelected)
                        if (targetIndex >= 0) {
                            val layoutManager = activity.recyclerProviders.layoutManager as? LinearLayoutManager
                            if (layoutManager != null) {
                                // findViewByPosition returns null for rows that are not laid out,
                                // so the list is scrolled first and the focus request is retried
                                // in a posted runnable.
                                val targetView = layoutManager.findViewByPosition(targetIndex)
                                if (targetView != null) {
                                    targetView.requestFocus()
                                } else {
                                    activity.recyclerProviders.scrollToPosition(targetIndex)
                                    activity.recyclerProviders.post(Runnable {
                                        layoutManager.findViewByPosition(targetIndex)?.requestFocus()
                                    })
                                }
                                // success is true once a request is made, even if the posted retry
                                // later finds no view. It stays false when the stream, its addon
                                // name, the provider row or a LinearLayoutManager is missing.
                                success = true
                            }
                        }
                    }
                }
                return success
            }
            else -> {
                val stream = param as AddonStream
                // Streams for which isPlayableWithDebrid is false are played at once; only the
                // others get the options dialog.
                if (!stream.isPlayableWithDebrid(activity)) {
                    activity.playStream(stream, false)
                } else {
                    val displayTitle: String = run {
                        val title = StringBuilder()
                        // Builds the dialog and download title from titleOverride or contentName,
                        // adding an episode tag for series. Example: contentName Show, contentType
                        // series, season 2 and episode 5 give Show S2E5. With season 0 the tag is
                        // dropped, and a blank result falls back to the stream headline.
                        title.append((activity.titleOverride ?: activity.contentName))
                        if (activity.contentType.equals("series", ignoreCase = true)) {
                            if (activity.season > 0 && activity.episode > 0) {
                                title.append(" S").append(activity.season).append("E").append(activity.episode)
                            }
                        }
                        title.toString().ifBlank { stream.headline }
                    }

                    // The dialog header prefers the stream's own headline and only uses
                    // displayTitle when that is blank.
                    val selectedStreamTitle: String = stream.headline.ifBlank { displayTitle }

                    // Recording support
                    val contentId: String = "addon_${activity.contentType}_${activity.contentId}"
                    // Recordings are keyed by contentId, built as addon_<type>_<id>, for example
                    // addon_series_42. The same key links this dialog to RecordingStore entries
                    // and to the running RecordingService job.
                    val store: RecordingStore = RecordingStore(activity)
                    // A stored recording whose file is no longer on disk counts as absent, so
                    // Delete is not offered for it.
                    val existingRecording: Recording? = store.findRecordingByContentId(contentId)?.takeIf { it.isExistingOnDisk(activity) }
                    // A download counts as running only if the service is active for this very
                    // contentId. A job for other content leaves the download options in place.
                    val isDownloading: Boolean = RecordingService.active && RecordingService.contentId == contentId

                    // Play always comes first and Edit filters last; while downloading, Stop
                    // replaces Download, Record and Delete. Example: an idle item with a file on
                    // disk gets five entries, a downloading item three.
                    val options = mutableListOf("Play stream")
                    if (isDownloading) {
                        options.add("Stop download")
                    } else {
                        options.add("Download for offline playback")
                        options.add("Record stream")
                        if (existingRecording != null) {
                            options.add("Delete offline download")
                        }
                    }
                    val editFiltersLabel: String = activity.getString(R.string.action_edit_filters)
                    options.add(editFiltersLabel)

                    // Choices are matched by label rather than position, because which entries
                    // exist depends on the download state.
                    DialogHelper.showChoiceDialog(activity, selectedStreamTitle, options, 0, activity.currentFocus ?: activity.recyclerStreams, streamOptionHandler@{ optionIndex, _ ->
                        val optionLabel = options[optionIndex]
                        if (optionLabel == "Play stream") {
                            activity.playStream(stream, false)
                            return@streamOptionHandler
                        }
                        // The filter label is read from resources again at click time, so it
                        // compares equal to the entry added above.
                        if (optionLabel == activity.getString(R.string.action_edit_filters)) {
                            activity.showFilterDialog(stream)
                            return@streamOptionHandler
                        }
                        // A null stream URL is passed as an empty string, and the proxy request
                        // headers from the stream's behavior hints go along with it.
                        if (optionLabel == "Download for offline playback") {
                            // RecordingService runs the download in the foreground and reports its
                            // progress; false means another recording or download is running.
                            val downloadStarted = ChannelHelper.startDownload(activity, null, stream.url.orEmpty(), displayTitle, displayTitle, contentId, activity.contentType, activity.contentPosterUrl, headers = stream.behaviorHints?.proxyHeaders?.request)
                            when (downloadStarted) {
                                true -> {
                                    val msg = "Download started: ${displayTitle}"
                                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                                }
                                else -> {
                                    val msg: String = "Cannot create download stream"
                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                                }
                            }
                            return@streamOptionHandler
                        }
                        if (optionLabel == "Stop download") {
                            // Stopping goes through RecordingService with a reason text; no toast
                            // is shown here.
                            RecordingService.requestStop(activity, "Download stopped by user")
                            return@streamOptionHandler
                        }
                        if (optionLabel == "Record stream") {
                            // Recording uses the same call and arguments as a download, differing
                            // only in isRecording = true and in the toast wording.
                            val recordStarted = ChannelHelper.startDownload(activity, null, stream.url.orEmpty(), displayTitle, displayTitle, contentId, activity.contentType, activity.contentPosterUrl, headers = stream.behaviorHints?.proxyHeaders?.request, isRecording = true)
                            when (recordStarted) {
                                true -> {
                                    val msg = "Recording started: ${displayTitle}"
                                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                                }
                                else -> {
                                    val msg: String = "Cannot create recording stream"
                                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                                }
                            }
                            return@streamOptionHandler
                        }
                        if (optionLabel == "Delete offline download") {
                            // Deletion asks for confirmation first. On confirm the recording is
                            // looked up again by contentId rather than reusing existingRecording,
                            // and deleted reflects whether an entry was found.
                            AlertDialog.Builder(activity)
                                .setTitle("Delete offline download?")
                                .setMessage("Delete offline download?")
                                .setPositiveButton(R.string.delete) { _, _ ->
                                    val deleted = store.findRecordingByContentId(contentId)?.let { store.deleteRecording(activity, it.id); true } ?: false
                                    if (deleted) {
                                        val msg: String = "Offline download deleted"
                                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                                    } else {
                                        val msg: String = "Failed to delete offline download"
                                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                                    }
                                }
                                .setNegativeButton(R.string.cancel, null)
                                .show()
                            return@streamOptionHandler
                        }
                    })
                }
                // The dialog works asynchronously, so Unit is returned before any choice is made.
                return Unit
            }
        }
    }
}
