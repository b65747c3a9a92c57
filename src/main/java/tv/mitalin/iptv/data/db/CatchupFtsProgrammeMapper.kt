/*
 * Row mapper that hands each cursor row to EpgSearchQueries.programme and returns the resulting
 * EpgSearchProgramme.
 */
package tv.mitalin.iptv.data.db

import android.database.Cursor

internal class CatchupFtsProgrammeMapper(
    private val receiver: EpgSearchQueries
) : Function1<Cursor, EpgSearchProgramme> {
    override fun invoke(p0: Cursor): EpgSearchProgramme {
        return this.receiver.programme(p0)
    }
}
