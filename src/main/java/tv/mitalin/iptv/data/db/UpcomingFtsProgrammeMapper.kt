/*
 * Maps each Cursor row to an EpgSearchProgramme through the receiver, cast to EpgSearchQueries.
 */
package tv.mitalin.iptv.data.db

import android.database.Cursor

private class UpcomingFtsProgrammeMapper(
    private val receiver: Any?,
) : (Cursor) -> EpgSearchProgramme {
    override fun invoke(p0: Cursor): EpgSearchProgramme {
        return (receiver as EpgSearchQueries).programme(p0)
    }
}
