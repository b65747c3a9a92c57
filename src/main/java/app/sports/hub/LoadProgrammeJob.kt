/*
 * Looks up, from a coroutine, the programme behind a watch option in the app database's EPG table.
 */
package app.sports.hub

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.sports.SportsHubActivity

suspend fun SportsHubActivity.loadProgrammeJob(option: SportsWatchOption) =
    AppDatabase.getInstance(this)
        .epgDao()
        .getProgrammeById(option.programme.id)
