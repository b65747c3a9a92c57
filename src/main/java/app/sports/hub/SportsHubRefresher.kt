/*
 * Applies a newly loaded event list to the activity: it groups the events off the main thread,
 * copies the results into activity state, then redraws either the My Teams cards or the whole
 * list. The generation ties each refresher to one selected index, and the two shared LongRef
 * timestamps throttle redraws across successive refresh calls.
 */
package app.sports.hub

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Hub refresh — re-renders sports schedule list when data arrives.
 */
class SportsHubRefresher(
    private val generation: Int,
    private val activity: SportsHubActivity,
    private val teamsByKey:Map<String,SportsTeam>,
    private val lastTeamPickTime: Ref.LongRef,
    private val lastRenderTime: Ref.LongRef,
    private val teamEvents:HashMap<String,LinkedHashMap<String,SportsEvent>>,
    private val latestEvents:HashMap<String,SportsEvent>
){
    suspend fun refresh(events:List<SportsEvent>, selectedKey:String){
        // If the selection has moved on since this refresher was created, its result is dropped.
        if(generation!=activity.selectedIndex) return
        val grouped = withContext(Dispatchers.Default){
            SportsScheduleGrouper(events,teamEvents,latestEvents,teamsByKey,activity).group()
        }
        val(changed,map)=grouped
        // Checked again because selectedIndex can change while the grouping runs on
        // Dispatchers.Default.
        if(generation!=activity.selectedIndex) return
        if(changed.isNotEmpty()) activity.fixtureRows.putAll(changed)
        activity.leagueMap=map
        activity.cachedEvents=events
        activity.expandedIds2=teamsByKey.keys
        activity.events=events
        activity.feedTimestamp=System.currentTimeMillis()
        activity.pendingSelection=null
        val now = SystemClock.elapsedRealtime()
        // The My Teams path is taken only when that tab shows cards and the last search matches
        // the current cache key; it returns without calling refreshList.
        if(activity.currentTab=="My Teams" && activity.myTeamsLeftCol?.childCount ?: 0 > 0 && activity.lastSearch==activity.buildCacheKey()){
            if(changed.isNotEmpty()) changed.keys.forEach(activity::refreshMyTeamCard)
            val selected = activity.selectedTeamKey
            // The selected card is redrawn at most once per 500 ms, and zero means it was never
            // drawn; for example, a last pick at 1000 with now at 1300 skips the redraw.
            if(selected!=null&&selected in changed&&!activity.isTeamLoading()&&(lastTeamPickTime.element==0L||now-lastTeamPickTime.element>=500L)){
                lastTeamPickTime.element=now
                (activity.teamCache[selected] ?: activity.getPreferences().rememberedTeam(selected) ?: teamsByKey[selected])?.let(activity::renderMyTeamCard)
            }
            if(lastRenderTime.element==0L||now-lastRenderTime.element>=250L){
                lastRenderTime.element=now
                activity.updateHeader(selectedKey)
            }
            return
        }
        // lastRenderTime is shared with the header update above, so the two paths together redraw
        // at most once every 250 ms.
        if(lastRenderTime.element==0L||now-lastRenderTime.element>=250L){
            lastRenderTime.element=now
            activity.refreshList()
            activity.status.append("  \u00b7  $selectedKey")
        }
    }
}
