/*
 * Stores the hide-scores toggle in the sports preferences, then redraws the content and the panel
 * so both show the new setting.
 */
package app.sports.hub

import android.widget.CompoundButton
import tv.mitalin.iptv.ui.sports.SportsHubActivity

private class HideScoresListener(private val activity: SportsHubActivity) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            activity.sportsPreferences().hideScores = isChecked
            activity.refreshContent()
            activity.refreshPanel()
        }
    }
