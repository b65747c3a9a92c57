/*
 * Runs one logo search as a coroutine body: it optionally waits, loads matching candidates on the
 * IO dispatcher, and then stores them in the shared itemsRef, notifies the adapter and updates the
 * status text. View updates happen on the coroutine's own context, so it must be started on the
 * main thread.
 */
package app.ui

import android.app.Dialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelListLoader
import tv.mitalin.iptv.data.ChannelNameMatcher
import tv.mitalin.iptv.data.LogoCandidate
import tv.mitalin.iptv.data.model.Channel

class LogoSearchContinuation(
    val delayMillis: Long,
    val statusView: TextView,
    val activity: HostActivity,
    val channel: Channel,
    val channelName: String,
    val channelQuery: String,
    val dialog: Dialog,
    val itemsRef: Ref.ObjectRef<List<LogoCandidate>>,
    val adapter: LogoAdapter,
    val scrollToFirst: Boolean,
    val scrolledFlag: Ref.BooleanRef,
    val recyclerView: RecyclerView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (delayMillis > 0L) {
            // delay suspends in a way that can be cancelled, so cancelling the job during the wait
            // ends it before any status change or loading.
            delay(delayMillis)
        }

        statusView.text = "Searching playlists…"
        val results = try {
            ChannelNameMatcher.noiseWords
            withContext(Dispatchers.IO) {
                ChannelListLoader(
                    activity,
                    channelQuery,
                    channelName,
                    channel.playlistId,
                    channel.streamId
                ).load()
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that the general catch below cannot turn it into an
            // empty result.
            throw exception
        } catch (exception: Exception) {
            // Any other failure is shown the same way as a search with no matches.
            emptyList()
        }

        // Nothing to update once the dialog or its activity has gone away.
        if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) {
            return
        }

        itemsRef.element = results
        adapter.notifyDataSetChanged()
        // One result gives "Showing 1 matching logo", and three give "Showing 3 matching logos".
        statusView.text = if (results.isEmpty()) {
            "No matching channel logos found."
        } else {
            "Showing ${results.size} matching logo${if (results.size == 1) "" else "s"}"
        }
        // scrolledFlag stops focus from jumping to the first row again; posting defers it until
        // the list has laid out the new rows.
        if (scrollToFirst && !scrolledFlag.element && !results.isEmpty()) {
            recyclerView.post(FocusFirstRunnable(dialog, recyclerView, 0))
        }
    }
}
