/*
 * Finds the ways to watch one sports event and shows them in an open dialog. Partial results
 * appear while matching runs, and a merged final set appears at the end. load() asks the
 * activity's watch service for matches. It forwards each partial batch to
 * SportsHubActivity.refreshWatchOptions only while the dialog is showing, the UI is active and the
 * guide revision still equals the one read at the start. It then prepends any manual override,
 * merges earlier known options, removes duplicates, redraws and sets the status text. Last, it may
 * start a full catch-up prefetch.
 */
package app.sports.hub

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.delay
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsGuideChangedException
import tv.mitalin.iptv.data.sports.SportsStatus
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import java.util.concurrent.CancellationException

/**
 * The Ref.ObjectRef and BooleanRef holders let the caller and every refreshWatchOptions call share
 * the same list, set and flag holders by reference.
 */
class WatchOptionLoader(
    private val activity: SportsHubActivity,
    private val event: SportsEvent,
    private val autoMatch: Boolean,
    private val catchUpPlaylistKey: String,
    private val suppressed: Boolean,
    private val statusText: TextView,
    private val dialog: KeyFilterDialog,
    private val knownOptions: Ref.ObjectRef<List<SportsWatchOption>>,
    private val manualPickLayout: LinearLayout,
    private val optionCache: LinkedHashMap<Pair<String, Int?>, SportsWatchOption>,
    private val listContainer: LinearLayout,
    private val anchorView: LinearLayout,
    private val primaryList: LinearLayout,
    private val primaryExpanded: BooleanRef,
    private val showDetails: Boolean,
    private val primaryHeader: TextView,
    private val secondaryExpanded: BooleanRef,
    private val secondaryList: LinearLayout,
    private val secondaryHeader: TextView,
    private val otherList: LinearLayout,
    private val matchedIds: Ref.ObjectRef<MutableSet<Pair<String, Int?>>>,
    private val liveIds: Ref.ObjectRef<MutableSet<Pair<String, Int?>>>,
    private val dedupedIds: Ref.ObjectRef<MutableSet<Pair<String, Int?>>>,
    private val fallbackOptions: Ref.ObjectRef<List<SportsWatchOption>?>,
    private val primaryOptions: Ref.ObjectRef<List<SportsWatchOption>?>,
) {
    /**
     * Of all Exception types, only CancellationException leaves this method; every other failure
     * ends as a status message when the dialog is showing.
     */
    suspend fun load() {
        try {
            // This revision is read once and compared later, so partial batches and earlier known
            // options from an older guide are not drawn.
            val currentRevision = activity.watchService().displayRevision
            var pass = 0
            var options: List<SportsWatchOption>
            // A guide change during matching is retried once before giving up.
            while (true) {
                try {
                    options = activity.watchService().find(
                        event,
                        activity.playlists,
                        autoMatch,
                        playlistKey = catchUpPlaylistKey,
                        timeZone = activity.preferences().timeZone,
                        suppressed = suppressed,
                    ) { partial ->
                        if (dialog.isShowing &&
                            activity.isUiActive() &&
                            activity.watchService().displayRevision == currentRevision
                        ) {
                            // Partial batches pass false as the last argument, while the final
                            // merged refresh below passes true.
                            SportsHubActivity.refreshWatchOptions(
                                dialog,
                                activity,
                                primaryList,
                                knownOptions,
                                primaryExpanded,
                                showDetails,
                                primaryHeader,
                                secondaryExpanded,
                                event,
                                secondaryList,
                                optionCache,
                                listContainer,
                                secondaryHeader,
                                statusText,
                                otherList,
                                matchedIds,
                                liveIds,
                                dedupedIds,
                                fallbackOptions,
                                primaryOptions,
                                partial,
                                false,
                            )
                        }
                    }
                    break
                } catch (e: SportsGuideChangedException) {
                    // Post-increment traced: on the first failure pass is 0, the check 0 >= 1
                    // fails and pass becomes 1, so the loop retries; on a second failure 1 >= 1
                    // holds and the exception goes to the outer handler.
                    if (pass++ >= 1) {
                        throw e
                    }
                    statusText.text = "Guide updated. Checking refreshed channels..."
                    // delay suspends, so cancelling the coroutine during this pause stops the
                    // retry.
                    delay(150)
                }
            }
            // The channel the user picked for the event comes first.
            activity.preferences().manualChannelOverride(event.key)?.let { channel ->
                val start = event.startUnix ?: (System.currentTimeMillis() / 1000)
                // The programme has id 0 and runs 3 * 60 * 60 = 10800 seconds; for a start of 1000
                // the end is 11800. A null tvgId becomes an empty string.
                val programme = tv.mitalin.iptv.data.db.EpgTimelineProgramme(0, channel.tvgId.orEmpty(), event.title, start, start + 3 * 60 * 60)
                options = listOf(SportsWatchOption(channel, programme, tv.mitalin.iptv.data.sports.SportsWatchKind.MANUAL_OVERRIDE, why = "Picked by you")) + options
            }
            if (dialog.isShowing && activity.isUiActive()) {
                // When the service reports the search complete, earlier known options are dropped
                // rather than merged.
                val onlyFastPasses = activity.watchService().isComplete(event, catchUpPlaylistKey, autoMatch)
                // Earlier results are only merged while the guide revision is unchanged.
                val currentRevisionCandidate =
                    if (!onlyFastPasses && activity.watchService().displayRevision == currentRevision) {
                        knownOptions.element
                    } else {
                        emptyList()
                    }
                // distinctBy keeps the first item for each playlist, stream and programme key.
                // Because the fresh options come first, they win over a known option with the same
                // key.
                val uniqueMatches = (options + currentRevisionCandidate).distinctBy { match ->
                    Triple(
                        match.channel.playlistId,
                        match.channel.streamId,
                        match.programme.id,
                    )
                }
                SportsHubActivity.refreshWatchOptions(
                    dialog,
                    activity,
                    primaryList,
                    knownOptions,
                    primaryExpanded,
                    showDetails,
                    primaryHeader,
                    secondaryExpanded,
                    event,
                    secondaryList,
                    optionCache,
                    listContainer,
                    secondaryHeader,
                    statusText,
                    otherList,
                    matchedIds,
                    liveIds,
                    dedupedIds,
                    fallbackOptions,
                    primaryOptions,
                    uniqueMatches,
                    true,
                )
                // The manual pick row is shown only when neither autoMatch nor suppressed is set.
                manualPickLayout.visibility = if (!autoMatch && !suppressed) View.VISIBLE else View.GONE
                // The empty-state message appears only when the cache holds no option and the list
                // container has no child views.
                if (optionCache.isEmpty() && listContainer.childCount <= 0) {
                    statusText.visibility = View.VISIBLE
                    // The branches are checked in order. A missing start time wins first, then an
                    // incomplete search; otherwise, with autoMatch true, the text is "No automatic
                    // EPG match. Use 'Pick another channel...' below."
                    statusText.text = when {
                        event.startUnix == null -> "Start time unavailable. Pick a channel manually below."
                        !onlyFastPasses -> "No matching channel found yet. Try 'Search all channels' or pick a channel below."
                        else -> buildString {
                            append("No automatic EPG match")
                            if (autoMatch) {
                                append(".")
                            } else {
                                append(" around kick-off.")
                            }
                            append(" Use 'Pick another channel...' below.")
                        }
                    }
                } else {
                    statusText.visibility = View.GONE
                }
            }
        } catch (e: CancellationException) {
            // This handler must come before the Exception handler; otherwise a cancelled coroutine
            // would be reported as a matching failure.
            throw e
        } catch (e: SportsGuideChangedException) {
            if (dialog.isShowing) {
                // Only the status text changes here, so lists drawn earlier stay on screen.
                statusText.text = "Your guide changed while checking. Last known choices are retained."
            }
        } catch (e: Exception) {
            if (dialog.isShowing) {
                statusText.text = "Playlist matching is unavailable. Refresh your EPG and try again."
            }
        } finally {
            // The finally block runs after success and after any failure. A full catch-up prefetch
            // starts only for a non-live event whose search is not yet complete, with autoMatch
            // and suppressed both off.
            if (!autoMatch &&
                !suppressed &&
                event.status != SportsStatus.LIVE &&
                activity.isUiActive() &&
                !activity.watchService().isComplete(event, catchUpPlaylistKey, autoMatch)
            ) {
                activity.watchService().prefetch(
                    event,
                    activity.playlists,
                    catchUpPlaylistKey,
                    activity.preferences().timeZone,
                    fullCatchUp = true,
                )
            }
            // The anchor view is shown even after an error, as long as the dialog is open and
            // autoMatch is off.
            if (dialog.isShowing && !autoMatch) {
                anchorView.visibility = View.VISIBLE
            }
        }
    }
}
