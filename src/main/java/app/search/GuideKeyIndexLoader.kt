package app.search

import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.ui.search.SearchActivity
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException

/** Builds the guide-key index from the distinct guide channel ids. Failures are logged and yield null. */
internal class GuideKeyIndexLoader(
    private val database: AppDatabase,
) {
    suspend fun load(): GuideKeyIndex? =
        try {
            val guideKeys = EpgSearchQueries(database).distinctChannelIds()
            // Index each key by its trimmed lowercase form and, where one exists, by its canonical form.
            val byLowercase = HashMap<String, MutableList<String>>(guideKeys.size * 2)
            val byCanonical = HashMap<String, MutableList<String>>()
            for (guideKey in guideKeys) {
                val lower = guideKey.trim().lowercase(Locale.ROOT)
                byLowercase.getOrPut(lower) { ArrayList(1) }.add(guideKey)
                val canonical = SearchActivity.canonicalGuideKey(guideKey)
                if (canonical != null) {
                    byCanonical.getOrPut(canonical) { ArrayList(1) }.add(guideKey)
                }
            }
            GuideKeyIndex(byLowercase, byCanonical)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DiagnosticLog.logError("search", "guide key lookup failed", e)
            null
        }
}
