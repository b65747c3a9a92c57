/*
 * Orders values of many kinds through one comparator, choosing the rule by the id given at
 * construction. Each id casts to a fixed element type, so elements of any other type throw
 * ClassCastException. Ids 1, 2, 12, 13 and 18, and the fallback, swap their arguments to sort in
 * descending order. The other ids sort ascending by a time, position, key or name.
 */
package tv.mitalin.iptv.data

import android.app.ApplicationExitInfo
import com.google.gson.Gson
import java.io.File
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category

class SortComparator(
    private val id: Int
) : Comparator<Any> {

    /**
     * compareValues puts null before any value, which affects the Pair keys of ids 6 to 11. Any id
     * outside 0 to 23 falls through to favourites, newest addedAtUnix first.
     */
    override fun compare(a: Any?, b: Any?): Int {
        return when (id) {
            0 -> compareValues((a as File).lastModified(), (b as File).lastModified())
            // With the arguments swapped, a candidate scoring 9 sorts before one scoring 4.
            1 -> compareValues((b as LogoCandidate).score, (a as LogoCandidate).score)
            2 -> compareValues((b as LogoCandidate).score, (a as LogoCandidate).score)
            3 -> compareValues((a as WebGroup).position, (b as WebGroup).position)
            4 -> compareValues((a as ApplicationExitInfo).timestamp, (b as ApplicationExitInfo).timestamp)
            5 -> compareValues((a as java.io.File).lastModified(), (b as java.io.File).lastModified())
            6 -> compareValues((a as Pair<Int?, Int?>).first, (b as Pair<Int?, Int?>).first)
            7 -> compareValues((a as Pair<Int?, Int?>).first, (b as Pair<Int?, Int?>).first)
            8 -> compareValues((a as Pair<Int?, Int?>).first, (b as Pair<Int?, Int?>).first)
            9 -> compareValues((a as Pair<Int?, Int?>).first, (b as Pair<Int?, Int?>).first)
            10 -> compareValues((a as Pair<Int?, Int?>).first, (b as Pair<Int?, Int?>).first)
            11 -> compareValues((a as Pair<Int?, Int?>).first, (b as Pair<Int?, Int?>).first)
            12 -> compareValues((b as ExternalLogoCandidate).score, (a as ExternalLogoCandidate).score)
            13 -> compareValues((b as ExternalLogoCandidate).score, (a as ExternalLogoCandidate).score)
            14 -> compareValues((a as Category).categoryName.lowercase(), (b as Category).categoryName.lowercase())
            15 -> {
                val firstEntry = a as Map.Entry<*, *>
                // A value that is not a String, or that does not parse to an Origin, counts as
                // savedAt 0 and sorts ahead of later saved times.
                val time = runCatching { Gson().fromJson(firstEntry.value as String, PlaybackAuthorisation.Origin::class.java).savedAt }.getOrDefault(0L)
                val secondEntry = b as Map.Entry<*, *>
                val time5 = runCatching { Gson().fromJson(secondEntry.value as String, PlaybackAuthorisation.Origin::class.java).savedAt }.getOrDefault(0L)
                compareValues(time, time5)
            }
            16 -> compareValues((a as PlaylistEntity).label.lowercase(), (b as PlaylistEntity).label.lowercase())
            17 -> compareValues((a as PlaylistEntity).id, (b as PlaylistEntity).id)
            // This is the reverse of id 16: labels run Z to A, ignoring case.
            18 -> compareValues((b as PlaylistEntity).label.lowercase(), (a as PlaylistEntity).label.lowercase())
            19 -> compareValues((a as EpgTimelineProgramme).startUnix, (b as EpgTimelineProgramme).startUnix)
            20 -> compareValues((a as StalkerProgramme).start, (b as StalkerProgramme).start)
            // Strings made only of digits rank 0 and come before all others, which rank 1, so
            // "123" precedes "A1".
            21 -> compareValues(if ((a as String).all { it.isDigit() }) 0 else 1, if ((b as String).all { it.isDigit() }) 0 else 1)
            22 -> compareValues((a as StalkerProgramme).start, (b as StalkerProgramme).start)
            23 -> compareValues((a as StalkerProgramme).start, (b as StalkerProgramme).start)
            else -> compareValues((b as FavouriteEntity).addedAtUnix, (a as FavouriteEntity).addedAtUnix)
        }
    }
}
