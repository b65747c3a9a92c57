/*
 * A single Runnable carries one of two deferred jobs, chosen by mode: mode 0 plays a channel on
 * the home activity, and mode 1 restores the Sports Hub list position and optionally its focus.
 * The secondary constructors put different types into holder and target for each mode, and run()
 * casts them back, so each mode must stay paired with its types.
 */
package app.home.channels

import androidx.recyclerview.widget.LinearLayoutManager
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Deferred work: plays a channel on the home screen, or restores the saved
 * list position, scroll state and focus in the Sports Hub after the list has laid out.
 */
class DeferredActivityRunnable private constructor(
    val mode: Int,
    val shouldFocus: Boolean,
    val holder: Any?,
    val target: Any
) : Runnable {

    /**
     * @param holder the (saved item key, offset in pixels) pair to scroll to, or null
     * @param target the Sports Hub activity
     * @param shouldFocus whether to focus the selected event afterwards
     */
    constructor(holder: Pair<String, Int>?, target: SportsHubActivity, shouldFocus: Boolean)
        : this(mode = 1, shouldFocus = shouldFocus, holder = holder, target = target)

    /**
     * In mode 0, holder is the activity and target is the channel, the reverse of the Sports Hub
     * constructor's layout.
     */
    constructor(activity: TvHomeActivity, shouldFocus: Boolean, channel: Channel)
        : this(mode = 0, shouldFocus = shouldFocus, holder = activity, target = channel)

    override fun run() {
        val shouldFocus = this.shouldFocus
        val target = this.target
        val holder = this.holder
        when (mode) {
            0 -> {
                val activity = holder as TvHomeActivity
                val channel = target as Channel
                // The channel plays only when shouldFocus is false and the activity is still alive
                // when the runnable finally runs.
                if (!activity.isFinishing && !activity.isDestroyed && !shouldFocus) {
                    activity.playChannel(channel, null, false)
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val data = holder as Pair<String, Int>?
                val hubActivity = target as SportsHubActivity
                if (data != null) {
                    val savedTeamId = data.first
                    val savedListOffsetPx = data.second
                    // This finds the item whose described key matches the saved key; a missing key
                    // gives -1, which becomes null and skips the scroll.
                    val scrollIndex = hubActivity.adapter.currentList
                        .indexOfFirst { SportsHubActivity.describeKey(it) == savedTeamId }
                        .takeIf { it >= 0 }
                    if (scrollIndex != null) {
                        val listLm = hubActivity.list.layoutManager
                        if (listLm is LinearLayoutManager) {
                            // The offset puts the matched item the same number of pixels from the
                            // list's top edge as when it was saved.
                            listLm.scrollToPositionWithOffset(scrollIndex, savedListOffsetPx)
                        }
                    }
                }
                // The saved layout-manager state is applied after the offset scroll, so it wins
                // when both exist. It is then cleared so it is restored only once.
                val restoredState = hubActivity.savedListState
                if (restoredState != null) {
                    hubActivity.list.layoutManager?.onRestoreInstanceState(restoredState)
                    hubActivity.savedListState = null
                }
                // While the Games tab is still loading with no team selected and focus mode off,
                // the list is stopped and pinned to the top.
                val loading: Boolean = !hubActivity.focusMode &&
                    hubActivity.isTeamLoading() &&
                    hubActivity.currentTab == "Games" &&
                    hubActivity.selectedTeam == null
                if (loading) {
                    hubActivity.list.stopScroll()
                    val layoutManager = hubActivity.list.layoutManager
                    (layoutManager as? LinearLayoutManager)
                        ?.scrollToPositionWithOffset(0, 0)
                }

                if (shouldFocus) {
                    val focusedView = hubActivity.currentFocus
                    val focusInList = focusedView?.let { v ->
                        hubActivity.isInList(v)
                    } ?: false
                    // Focus that is already inside the list is left alone; otherwise the selected
                    // event takes focus.
                    if (focusInList) return
                    hubActivity.focusSelectedEvent()
                }
            }
        }
    }
}
