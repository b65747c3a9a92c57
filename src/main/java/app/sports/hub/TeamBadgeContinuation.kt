/*
 * Fetches team details, stores them in the shared ref, and when a non-blank badge returns,
 * registers the team flag and fills the badge into the team cache and the remembered preferences.
 */
package app.sports.hub

import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsTeamDetails
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class TeamBadgeContinuation(
    val activity: SportsHubActivity,
    val team: SportsTeam,
    val teamDetailsRef: Ref.ObjectRef<SportsTeamDetails?>
) {
    suspend fun invoke() {
        val details = activity.sportsProvider.teamDetails(team)
        teamDetailsRef.element = details
        // A null or blank badge stops here, after the details are stored but before anything is
        // registered.
        val badge = details.team.badge?.takeIf { !it.isBlank() } ?: return
        activity.registerTeamFlag(
            details.team.id,
            details.team.name,
            details.team.sport.takeIf { !it.isBlank() } ?: team.sport,
            badge
        )

        val current = activity.teamCache[team.id] ?: team
        // A cached team that already has a badge is left unchanged; only a followed team whose
        // remembered copy lacks a badge gets the fetched one.
        if (!current.badge.isNullOrBlank()) {
            if (activity.preferences.follows(team.id) && activity.preferences.rememberedTeam(team.id)?.badge.isNullOrBlank()) {
                activity.preferences.rememberTeam(team.copy(badge = badge))
            }
            return
        }

        val resolved = current.copy(
            badge = badge,
            leagueId = current.leagueId.takeUnless { it.isBlank() } ?: details.team.leagueId
        )
        activity.teamCache[team.id] = resolved
        if (activity.preferences.follows(team.id)) {
            activity.preferences.rememberTeam(resolved)
        }
    }
}
