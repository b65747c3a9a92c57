/*
 * Loads guide stats text on the IO dispatcher and puts it into the TextView stored under a view
 * tag on the layout. Nothing is written if the text is null, the layout has left the window or the
 * tag holds no TextView.
 */
package app.settings

import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class GuideCoverageTextUpdater(
    private val layout: LinearLayout,
    private val activity: SettingsHubActivity,
    private val sourceKey: String,
) {
    suspend operator fun invoke() {
        val text = withContext(Dispatchers.IO) { loadGuideStatsText(activity, sourceKey) }
        if (layout.isAttachedToWindow && text != null) {
            val coverageView = layout.getTag(R.id.guide_stats_tag) as? TextView
            if (coverageView != null) {
                coverageView.text = text
            }
        }
    }
}
