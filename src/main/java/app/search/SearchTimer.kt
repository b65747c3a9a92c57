/*
 * Collects named phase durations and the first-result time for one search. When asked, it writes
 * them as a single timing line with the total elapsed time to the diagnostic log.
 */
package app.search

import android.os.SystemClock
import tv.mitalin.iptv.data.DiagnosticLog

class SearchTimer(val startMs: Long) {
    val timings = linkedMapOf<String, Long>()
    var firstResultMs: Long? = null

    fun finish(details: String, logToDiagnostics: Boolean) {
        // startMs must come from SystemClock.elapsedRealtime for this difference to be meaningful.
        val totalMs = SystemClock.elapsedRealtime() - startMs
        val summary = timings.entries.joinToString(" ") {
            "${it.key}Ms=${it.value}"
        }
        // A missing first-result time is written as -1; timings parse=3 then db=40 give "parseMs=3
        // dbMs=40" in insertion order.
        val detail = "$details firstResultsMs=${firstResultMs ?: -1L} $summary"
        if (logToDiagnostics) {
            DiagnosticLog.log(
                "timing",
                20,
                if (detail.isBlank()) "search ms=$totalMs" else "search ms=$totalMs $detail",
                "timing:" + "search"
            )
        }
    }

}
