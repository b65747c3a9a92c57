/*
 * Suspend function object that returns one programme row by id from the app database's EPG DAO, or
 * whatever null the DAO yields. It does not switch dispatcher itself; its caller wraps it in
 * withContext(Dispatchers.IO).
 */
package app.home.channels

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.ui.home.TvHomeActivity

class ProgrammeLoadCoroutine(val activity: TvHomeActivity, val programmeId: Long) : suspend (CoroutineScope) -> EpgProgrammeEntity? {
    override suspend fun invoke(scope: CoroutineScope): EpgProgrammeEntity? {
        return AppDatabase.getInstance(activity).epgDao().getProgrammeById(programmeId)
    }
}
