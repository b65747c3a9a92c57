/*
 * Reacts to any shared preference change by showing a checking message and restarting the coverage
 * job through SettingsHubActivity.restartJob. The key is ignored, so every change starts a fresh
 * check, related or not.
 */
package app.settings

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class CoverageSummaryListener(
    private val coverage: TextView,
    private val id: String,
    private val coverageJob: Ref.ObjectRef<Job?>,
    private val hub: SettingsHubActivity,
) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        coverage.text = "Checking stored guide coverage…"
        SettingsHubActivity.restartJob(coverage, id, coverageJob, hub)
    }
}
