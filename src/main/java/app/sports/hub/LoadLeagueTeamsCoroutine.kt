/*
 * Builds the team list for one league and, if the picker dialog is still open, redraws it. Teams
 * come from two sources: the home and away sides of the activity's already loaded events for that
 * league, and the provider's team list. Both are registered with the activity, merged by a
 * name-and-sport key, sorted, cached in teamsByLeague, and the league is taken out of
 * loadingLeagueIds. The remaining Refs, views and id sets are passed unchanged to reloadSportsData
 * so the redraw shares the dialog's state.
 */
package app.sports.hub

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class LoadLeagueTeamsCoroutine(
    private val activity: SportsHubActivity,
    private val teamsByLeague: MutableMap<String, List<SportsTeam>>,
    private val league: SportsLeague,
    private val loadingLeagueIds: MutableSet<String>,
    private val dismissedRef: Ref.BooleanRef,
    private val dialogRef: Ref.ObjectRef<KeyFilterDialog?>,
    private val tab: String,
    private val resultRef: Ref.IntRef,
    private val sportRef: Ref.ObjectRef<Any?>,
    private val badgeRef: Ref.ObjectRef<Any?>,
    private val nameRef: Ref.ObjectRef<Any?>,
    private val homeRef: Ref.ObjectRef<Any?>,
    private val filterRef: Ref.ObjectRef<Any?>,
    private val homeView: TextView,
    private val awayView: TextView,
    private val topContent: LinearLayout,
    private val awayRef: Ref.ObjectRef<Any?>,
    private val searchField: EditText,
    private val emptyView: TextView,
    private val refreshFlag: Ref.BooleanRef,
    private val listLayout: LinearLayout,
    private val selectedIds: Set<String>,
    private val knownIds: Set<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Teams that appear in the league's loaded events
        val leagueEvents = activity.events.filter { it.leagueId == league.id }
        val eventTeams = ArrayList<SportsTeam>()
        for (event in leagueEvents) {
            // A blank id drops that side: an event with home id "" and away id "7" contributes
            // only the away team.
            val homeId = event.homeId.takeUnless { it.isBlank() }
            val home = if (homeId != null) {
                SportsTeam(
                    id = homeId,
                    name = event.home,
                    badge = event.homeBadge,
                    sport = event.sport,
                    leagueId = event.leagueId,
                    country = event.country,
                    source = event.source,
                )
            } else {
                null
            }
            val awayId = event.awayId.takeUnless { it.isBlank() }
            val away = if (awayId != null) {
                SportsTeam(
                    id = awayId,
                    name = event.away,
                    badge = event.awayBadge,
                    sport = event.sport,
                    leagueId = event.leagueId,
                    country = event.country,
                    source = event.source,
                )
            } else {
                null
            }
            eventTeams.addAll(listOfNotNull(home, away))
        }

        // Any failure from the provider leaves only the event-derived teams.
        val remoteTeams = runCatching {
            activity.sportsProvider.teams(league)
        }.getOrDefault(emptyList())

        // Every raw entry is registered, duplicates included, before merging.
        for (team in remoteTeams + eventTeams) {
            activity.registerTeamFlag(team.id, team.name, team.sport, team.badge)
        }

        // Merge duplicates, preferring a badge the activity accepts, else any non-blank one
        val merged = (remoteTeams + eventTeams)
            .groupBy { SportsText.conservativeTeamKey(it.name, it.sport) }
            .values
            .map { group ->
                var badge = group.firstNotNullOfOrNull { team ->
                    team.badge?.takeIf { SportsHubActivity.isHttpUrl(it) }
                }
                if (badge == null) {
                    badge = group.firstNotNullOfOrNull { team ->
                        team.badge?.takeIf { it.isNotBlank() }
                    }
                }
                // groupBy keeps first-seen order and remote teams come first, so a remote entry
                // wins ties. Each group has at least one member, so first() cannot fail.
                var chosen = group.firstOrNull { !it.badge.isNullOrBlank() } ?: group.first()
                if (badge != null && chosen.badge != badge) {
                    chosen = chosen.copy(badge = badge)
                }
                chosen
            }

        val sortedTeams = merged.sortedWith(SportsComparator(5))
        // The cache holds the list already sorted, so readers need not sort again.
        teamsByLeague[league.id] = sortedTeams
        // Removed before any redraw, so reloadSportsData sees this league as loaded rather than
        // still loading.
        loadingLeagueIds.remove(league.id)

        // If the dialog was dismissed, the results are only cached. Otherwise the dialog Ref must
        // be set or an UninitializedPropertyAccessException is thrown.
        if (!dismissedRef.element) {
            val dialog = dialogRef.element
                ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
            // A hidden but undismissed dialog also gets only the cache update.
            if (dialog.isShowing) {
                SportsHubActivity.reloadSportsData(

                    resultRef,
                    sportRef,
                    badgeRef,
                    nameRef,
                    homeRef,
                    activity,
                    filterRef,
                    homeView,
                    awayView,
                    topContent,
                    awayRef,
                    searchField,
                    emptyView,
                    refreshFlag,
                    dismissedRef,
                    listLayout,
                    selectedIds,
                    teamsByLeague,
                    loadingLeagueIds,
                    knownIds,
                    dialogRef,
                    tab,
                )
            }
        }
    }
}
