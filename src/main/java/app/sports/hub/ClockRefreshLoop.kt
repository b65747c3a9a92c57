/*
 * Every 15 seconds this loop calls onClockTick on SportsHubActivity and rewrites the header clock.
 * On every eighth tick it decides whether to reload the games feed. A seconds counter is kept
 * across ticks, and the scope is checked before each delay so the loop can return when the scope
 * ends.
 */
package app.sports.hub

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.util.Date
import java.util.TimeZone
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class ClockRefreshLoop(private val activity: SportsHubActivity) {
    suspend fun run(scope: CoroutineScope) {
        var elapsed = 0
        if (!scope.isActive) return
        // The first tick comes 15 seconds after start, not at once.
        delay(15_000L)
        while (true) {
            with(activity) {
                onClockTick()
                headerClock?.text = formatDate("h:mm a", Date(), TimeZone.getDefault())
                elapsed += 15
                // Every 120 seconds: reload after a day change, or refresh live scores while idle.
                if (elapsed >= 120) {
                    val today = createDateFormat().format(Date())
                    // A date change on the Today filter always updates currentDay, even when the
                    // reload is skipped for an open dialog or running job. The next check 120
                    // seconds later then sees the day as current and takes the live-score branch
                    // instead.
                    if (currentTab == "Games" && gamesFilter == "Today" && currentDay != today) {
                        currentDay = today
                        if (dialog == null && activeJob?.isActive != true) {
                            showFeedLoading()
                            loadFeed(force = false)
                        }
                    } else if (isSportsHubFeatureEnabled() && sportsProvider.supportsLiveScores && dialog == null && currentTab == "Games" && currentDay == today && gamesFilter != "Replays" && activeJob?.isActive != true && list.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        loadFeed(force = false)
                    }
                    // The counter resets after every 120-second check, whether or not a load ran,
                    // so checks stay eight ticks apart.
                    elapsed = 0
                }
            }
            if (!scope.isActive) return
            delay(15_000L)
        }
    }
}
