/*
 * Rebuilds the watch-option list of an open sports panel dialog. It keeps the previous options
 * only when the watch service's display revision equals the given value. It then hands the merged
 * list to SportsHubActivity.refreshWatchOptions together with all of the dialog's views and state
 * holders.
 */
package app.sports.hub

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal fun SportsHubActivity.refreshSportsPanel(
    dialog: KeyFilterDialog,
    error: Int?,
    previous: Ref.ObjectRef<List<SportsWatchOption>>,
    currentOptions: List<SportsWatchOption>,
    body: LinearLayout,
    familyRequestId: kotlin.jvm.internal.Ref.BooleanRef,
    compact: Boolean,
    eventTitle: TextView,
    loading: kotlin.jvm.internal.Ref.BooleanRef,
    event: SportsEvent,
    options: LinearLayout,
    focusedKeys: LinkedHashMap<String, String>,
    empty: LinearLayout,
    progress: TextView,
    stateMessage: TextView,
    retry: LinearLayout,
    updateToken: Ref.ObjectRef<Any?>,
    timingRequestId: Ref.ObjectRef<Any?>,
    timingLoaded: Ref.ObjectRef<Any?>,
    pendingUpdate: Ref.ObjectRef<Any?>,
    pendingTiming: Ref.ObjectRef<Any?>
) {
    // Nothing is refreshed once the dialog is closed or the sports hub feature is off.
    if (!dialog.isShowing || !isSportsHubFeatureEnabled()) return
    val preserveUnavailablePlaylist =
        watchService.displayRevision == error
    val retainedOptions =
        if (preserveUnavailablePlaylist) previous.element else emptyList()
    // distinctBy keeps the first match, so a current option wins over a retained one with the same
    // playlist, stream and programme id; for example, current [A] plus retained [A, B] gives [A,
    // B].
    val combined =
        (currentOptions + retainedOptions)
            .distinctBy {
                Triple(it.channel.playlistId,
                    it.channel.streamId,
                    it.programme.id)
            }
    SportsHubActivity.refreshWatchOptions(
        dialog,
        this,

        body,
        previous,
        familyRequestId,
        compact,
        eventTitle,
        loading,
        event,
        options,
        focusedKeys,
        empty,
        progress,
        stateMessage,
        retry,
        updateToken,
        timingRequestId,
        timingLoaded,
        pendingUpdate,
        pendingTiming,
        combined,
        false)
}
