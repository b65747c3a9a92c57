/*
 * Refreshes the scheduled sports reminders for one profile by asking the sports backend for
 * upcoming events that match each stored team, league and sport alert, and handing every event it
 * gets back to SportsAlerts.schedule. The run does nothing unless the profile named in the input
 * data is the active one and the entitlement includes sports_hub. Teams are handled first, then
 * leagues, then sports. Sports are queried for the UTC days covering today and tomorrow in the
 * user's time zone. A failure in any backend call makes WorkManager retry the whole pass, but
 * cancellation is passed on.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException
import tv.mitalin.iptv.data.EntitlementManager

/**
 * Rebuilds team, league and sport alerts from the sports backend.
 * Runs only for the active profile on devices entitled to sports_hub.
 */
class SportsAlertRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val appContext = applicationContext
        val activeProfile =
            appContext.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
        // A stale or foreign profile ends with success rather than failure, so WorkManager does
        // not keep retrying work for a profile that is no longer active.
        if (activeProfile != inputData.getString("profile")) return Result.success()
        if (!EntitlementManager(appContext).loadEntitlement().hasFeature("sports_hub")) {
            return Result.success()
        }

        val prefs = SportsPreferences(appContext)
        val alerts = SportsAlerts(appContext)
        val provider = SportsBackendTransport.provider(appContext)
        return try {
            alerts.values("team").forEach { teamName ->
                val remembered = prefs.rememberedTeam(teamName)
                // A remembered team is looked up by its full schedule; otherwise the stored alert
                // value itself is sent as the team id.
                val upcoming = if (remembered != null) {
                    provider.teamSchedule(remembered)
                } else {
                    provider.upcoming(teamId = teamName, leagueId = null)
                }
                upcoming.forEach(alerts::schedule)
            }
            alerts.values("league").forEach { league ->
                provider.upcoming(teamId = null, leagueId = league).forEach(alerts::schedule)
            }
            // The day is derived from epoch seconds, so the millisecond clock is divided by 1000
            // first.
            val today = SportsText.localDay(System.currentTimeMillis() / 1000, prefs.timeZone)
            alerts.values("sport").forEach { sport ->
                // Today and tomorrow in local time, mapped to the UTC days they cover
                val datedIds = (0..1).flatMap { offset ->
                    val localDay = SportsText.addDays(today, offset)
                    SportsText.utcDays(localDay, prefs.timeZone)
                }.distinct()
                datedIds.forEach { utcDay ->
                    provider.events(utcDay, sport, null).forEach(alerts::schedule)
                }
            }
            Result.success()
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow the catch below would
            // turn a cancelled job into a retry.
            throw e
        } catch (e: Exception) {
            // Any other error retries the entire pass, so teams and leagues already handled are
            // fetched and scheduled again.
            Result.retry()
        }
    }
}
