package app.epg2

import app.remote.TypedLinkedMap
import java.text.DateFormat
import java.util.Locale

object EpgSharedState {
    val lock = Any()
    var lastRefreshMillis: Long = 0L
    /**
     * Style 3 is DateFormat.SHORT. The locale is fixed when this object is first loaded.
     */
    var timeFormat: DateFormat = DateFormat.getTimeInstance(3, Locale.getDefault())
    val cache: TypedLinkedMap<String, String> = TypedLinkedMap(64, 0.75f, true, 4)
    /** Key of the locale and time zone the formatter was built for. */
    var formatKey: Long = 0L
}
