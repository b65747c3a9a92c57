/*
 * Routes a click on one of the VOD browse screen's navigation items to its action, fixed by the
 * action code given when the handler is built. Each click reads that code and either leaves for
 * the home screen, opens settings, add-on, search or library screens, shows the profile switcher
 * or a premium upsell, shows the playlist picker, or switches between movie and series modes.
 * Settings and add-on access are gated by the active parental policy. Picking the mode already
 * shown moves focus out of the rail into the visible content, while picking the other mode only
 * collapses the rail.
 */
package app.vod

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import app.kotlin.AppHelpers
import app.ui.DialogHelper
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity

/**
 * Click listener for the VOD browse screen that dispatches based on the supplied action ID.
 * Any action ID not listed below opens the VOD library.
 */
class VodBrowseClickHandler(
    val activity: VodBrowseActivity,
    val actionId: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (actionId) {
            ACTION_HOME -> {
                activity.focusPosition = 0
                // CLEAR_TOP with SINGLE_TOP reuses a home screen already in the back stack instead
                // of stacking a new one, and the extra flags that the user arrived from another
                // section.
                activity.startActivity(
                    Intent(activity, TvHomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("extra_from_other_section", true)
                )
                // Finishing removes the browse screen from under home, and the zero transition
                // right after finish suppresses the exit animation.
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            ACTION_SETTINGS -> {
                // When the policy denies settings the click does nothing at all, not even
                // collapsing the rail; the add-on branch below behaves the same.
                if (!ParentalControl(activity).activePolicy().canAccessSettings) return
                activity.collapseRail()
                activity.startActivity(Intent(activity, SettingsHubActivity::class.java))
            }
            ACTION_ADDON -> {
                if (!ParentalControl(activity).activePolicy().canAccessSettings) return
                activity.collapseRail()
                activity.startActivity(Intent(activity, AddonSettingsActivity::class.java))
            }
            ACTION_PROFILES -> {
                if (!EntitlementManager(activity).isEntitlementValid()) {
                    DialogHelper.showPremiumUpsell(activity, "Multiple Profiles")
                } else {
                    // Only the "series" mode maps to "series"; every other content type, "movies"
                    // included, is passed as "vod".
                    AppHelpers.showProfileSwitcher(
                        activity,
                        if (activity.contentType == "series") "series" else "vod",
                        channels = { activity.setProfileDim(it) },
                        onAvatarUpdated = { activity.hideProfileDim() },
                    )
                }
            }
            ACTION_MOVIES -> {
                // Read before switchMode so the check reflects the mode on screen when the item
                // was clicked.
                val wasMovies = activity.contentType == "movies"
                activity.switchMode("movies")
                if (wasMovies) {
                    // With no content loaded the rail stays open, so focus is not sent into an
                    // empty list.
                    if (activity.hasContent()) {
                        activity.collapseRail()
                        if (activity.gridVisible) {
                            // FOCUS_AFTER_DESCENDANTS lets a child of the grid take the focus
                            // requested next instead of it being blocked.
                            activity.recyclerFullGrid.descendantFocusability =
                                ViewGroup.FOCUS_AFTER_DESCENDANTS
                            activity.recyclerFullGrid.requestFocus()
                        } else {
                            activity.recyclerRows.descendantFocusability =
                                ViewGroup.FOCUS_AFTER_DESCENDANTS
                            // Row focus must be re-enabled on the adapter before refocusSelected
                            // can return focus to the previously selected item.
                            activity.homeAdapter.setFocusEnabled(true)
                            activity.homeAdapter.refocusSelected()
                        }
                    }
                } else {
                    activity.collapseRail()
                }
            }
            ACTION_TV_SHOWS -> {
                // Same flow as the movies branch, keyed on "series".
                val wasSeries = activity.contentType == "series"
                activity.switchMode("series")
                if (wasSeries) {
                    if (activity.hasContent()) {
                        activity.collapseRail()
                        if (activity.gridVisible) {
                            activity.recyclerFullGrid.descendantFocusability =
                                ViewGroup.FOCUS_AFTER_DESCENDANTS
                            activity.recyclerFullGrid.requestFocus()
                        } else {
                            activity.recyclerRows.descendantFocusability =
                                ViewGroup.FOCUS_AFTER_DESCENDANTS
                            activity.homeAdapter.setFocusEnabled(true)
                            activity.homeAdapter.refocusSelected()
                        }
                    }
                } else {
                    activity.collapseRail()
                }
            }
            ACTION_SWITCH_PLAYLIST -> {
                activity.showPlaylistPicker()
            }
            ACTION_SEARCH -> {
                activity.collapseRail()
                val pid = activity.playlistId
                val searchIntent = Intent(activity, VodSearchActivity::class.java).apply {
                    // The current playlist id travels to the search screen under this extra key.
                    putExtra("vod_search_playlist_id", pid)
                }
                activity.startActivity(searchIntent)
            }
            else -> {
                activity.collapseRail()
                activity.startActivity(Intent(activity, VodLibraryActivity::class.java))
            }
        }
    }

    /**
     * Codes 0 to 7 are distinct, so each handler maps to exactly one branch.
     */
    companion object {
        const val ACTION_ADDON = 0
        const val ACTION_SETTINGS = 1
        const val ACTION_HOME = 2
        const val ACTION_PROFILES = 3
        const val ACTION_MOVIES = 4
        const val ACTION_TV_SHOWS = 5
        const val ACTION_SWITCH_PLAYLIST = 6
        const val ACTION_SEARCH = 7
    }
}
