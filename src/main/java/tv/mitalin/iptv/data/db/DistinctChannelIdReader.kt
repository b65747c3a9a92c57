/*
 * Reads column 0 of the current cursor row as a nullable string.
 */
package tv.mitalin.iptv.data.db

import android.database.Cursor

internal object DistinctChannelIdReader : Function1<Cursor, String?> {
    override fun invoke(p0: Cursor): String? {
        return p0.getString(0)
    }
}
