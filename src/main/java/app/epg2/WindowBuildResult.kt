package app.epg2

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import java.util.concurrent.ConcurrentHashMap

/**
 * deferredKeys pair a playlist id with a guide term not loaded yet; programmesByKey holds the
 * programmes already loaded, by term.
 */
data class WindowBuildResult(
    val rows: ArrayList<EpgRowData>,
    val deferredKeys: ArrayList<Pair<Long, String>>,
    val programmesByKey: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
)
