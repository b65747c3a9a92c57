/*
 * Reads and writes EPG update settings and per-source sync bookkeeping in one private
 * SharedPreferences file. Global values use fixed keys, and per-source values use keys built from
 * a prefix and the source id. Every write goes through apply(), so it is asynchronous.
 */
package tv.mitalin.iptv.data

import android.content.Context

class EpgSettingsStore(context: Context) {
    val prefs = context.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)

    /**
     * An unset value falls back to 24, and the result passes through
     * IptvSettings.nearestUpdateInterval before it is returned.
     */
    fun getUpdateIntervalHours(): Int = IptvSettings.nearestUpdateInterval(
        prefs.getInt(Key.UpdateIntervalHours, 24),
    )

    fun setPastDaysToKeep(days: Int) {
        // Out-of-range input is clamped, so 0 is stored as 1 and 30 as 14.
        prefs.edit().putInt(Key.PastDaysToKeep, days.coerceIn(1, 14)).apply()
    }

    fun setStoreDescriptions(enabled: Boolean) {
        prefs.edit().putBoolean(Key.StoreDescriptions, enabled).apply()
    }

    fun setLastUpdateStatus(value: String) {
        prefs.edit().putString(Key.LastUpdateStatus, value).apply()
    }

    /**
     * Returns an empty string when no run id is stored.
     */
    fun getActiveRunId(): String = prefs.getString(Key.ActiveRunId, "").orEmpty()

    fun setActiveRunId(runId: String?) {
        // Passing null to putString removes the key, which clears the active run.
        prefs.edit().putString(Key.ActiveRunId, runId).apply()
    }

    fun setActiveRunStartedAt(epochSeconds: Long) {
        prefs.edit().putLong(Key.ActiveRunStartedAt, epochSeconds).apply()
    }

    fun saveSourceCompletion(activeRunId: Long, sourceId: String, revision: String) {
        prefs.edit()
            .putString(Key.sourceCompletion(activeRunId, sourceId), revision)
            .apply()
    }

    fun clearSourceCompletions() {
        // The matching keys are collected first and then removed in one edit. This clears the
        // completions of every run and every source.
        val staleKeys = prefs.all.keys.filter { it.startsWith("source_completion_") }
        prefs.edit().apply {
            staleKeys.forEach(::remove)
        }.apply()
    }

    fun saveSourceMatches(matchCount: Int, id: String) {
        // A count of zero still records the count but leaves any earlier success time unchanged.
        prefs.edit().putInt(Key.sourceMatches(id), matchCount).apply {
            if (matchCount > 0) {
                putLong(Key.sourceSuccess(id), System.currentTimeMillis() / 1000L)
            }
        }.apply()
    }

    /** When the source last imported matching listings, epoch seconds; 0 when it never did. */
    fun getSourceSuccess(id: String): Long = prefs.getLong(Key.sourceSuccess(id), 0L)

    fun setSourceStatus(id: String, value: String) {
        prefs.edit().putString(Key.sourceStatus(id), value).apply()
    }

    fun markSourceAttempt(id: String) {
        prefs.edit().putLong(Key.sourceAttempt(id), System.currentTimeMillis() / 1000L).apply()
    }

    private object Key {
        const val UpdateIntervalHours = "update_interval_hours"
        const val PastDaysToKeep = "past_days_to_keep"
        const val StoreDescriptions = "store_descriptions"
        const val LastUpdateStatus = "last_update_status"
        const val ActiveRunId = "active_run_id"
        const val ActiveRunStartedAt = "active_run_started_at"
        fun sourceAttempt(sourceId: String) = "source_attempt_$sourceId"
        fun sourceMatches(sourceId: String) = "source_matches_$sourceId"
        fun sourceStatus(sourceId: String) = "source_status_$sourceId"
        fun sourceSuccess(sourceId: String) = "source_success_$sourceId"
        /**
         * The run id sits before the source id, so each source gets one completion entry per run.
         */
        fun sourceCompletion(runId: Long, sourceId: String) =
            "source_completion_${runId}_$sourceId"
    }

    companion object {
        /**
         * Choices for the update interval, in hours.
         */
        @JvmField
        val updateIntervalOptions: IntArray = intArrayOf(8, 16, 24, 48, 72)
    }
}
