package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

// Loads a single EPG programme row from Room by the programme's id.
internal class EpgProgrammeLoader(
    private val context: Context,
    private val programme: EpgTimelineProgramme
) {
    /**
     * Returns whatever getProgrammeById yields for this programme's id.
     */
    suspend fun load() = AppDatabase.getInstance(context).epgDao()
        .getProgrammeById(programme.id)
}
