/*
 * Toggles a sport in preferences on a long press. Mode 0 treats the toggle as unfollowing and
 * redraws My Teams. Any other mode toggles the name as given and confirms with a toast.
 */
package app.sports.hub

import android.view.View
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class SportLongClickListener(
    private val activity: SportsHubActivity,
    private val sportName: String,
    private val mode: Int,
) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        when (mode) {
            0 -> {
                // Toggles the saved entry that SportsText.sameSport matches, so the stored
                // spelling is changed rather than the displayed one. With no match, sportName
                // itself is toggled.
                activity.getPreferences()
                    .toggleSport(
                        activity.getPreferences().savedSports().firstOrNull {
                            SportsText.sameSport(it, sportName)
                        } ?: sportName,
                    )
                activity.showToast("Stopped following $sportName")
                activity.renderMyTeams()
                return true
            }
            else -> {
                activity.getPreferences().toggleSport(sportName)
                activity.showToast("Pinned sport preference saved.")
                return true
            }
        }
    }
}
