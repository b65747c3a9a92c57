package app.epg2

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import java.util.concurrent.ConcurrentHashMap

/**
 * Keys pair a Long id with a second component, and the same key type is used in deferredKeys and
 * programmesByKey.
 */
data class WindowBuildResult(
    val rows: ArrayList<EpgRowData>,
    val deferredKeys: ArrayList<Pair<Long, Any?>>,
    val programmesByKey: ConcurrentHashMap<Pair<Long, Any?>, EpgTimelineProgramme>,
)
