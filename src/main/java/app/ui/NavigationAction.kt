/*
 * Runs a navigation step whose target screen is chosen by branch. A non-null callback always runs
 * instead of any navigation. The browse-style targets (branches 0, 3, 4, 5 and 10) bring their
 * screen forward with REORDER_TO_FRONT, then finish the current activity with no transition, and
 * they do nothing when already on that exact class. The search and library targets start their
 * screen on top and leave the current one in place. Search and the programme guide replace each
 * other only when switching between the two.
 */
package app.ui

import android.app.Activity
import android.content.Intent
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity

/** Navigation action: runs [callback] when given, otherwise opens the screen selected by [branch]. */
class NavigationAction(val branch: Int, val callback: (() -> Unit)?, val activity: Activity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (branch) {
            // This check compares exact classes with javaClass, so a subclass of the target still
            // counts as a different screen and navigates.
            0 -> { val cb = callback
                if (cb != null) {
                    cb()
                } else if (activity.javaClass != AddonsBrowseActivity::class.java) {
                    // REORDER_TO_FRONT brings an existing instance of the target to the front of
                    // the task instead of starting another.
                    activity.startActivity(Intent(activity, AddonsBrowseActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
                    // The current screen is finished, so back does not return to it. A transition
                    // of (0, 0) removes the switch animation.
                    activity.finish(); activity.overridePendingTransition(0, 0)
                }
            }
            // There is no same-screen check and no finish, so the current screen stays underneath.
            1 -> { val cb = callback; if (cb != null) { cb() } else {
                    activity.startActivity(Intent(activity, AddonSearchActivity::class.java))
                }
            }
            2 -> { val cb = callback; if (cb != null) { cb() } else {
                    activity.startActivity(Intent(activity, AddonLibraryActivity::class.java))
                }
            }
            // The let block returns Unit, never null, so run executes only when callback is null.
            3 -> { callback?.let { it(); Unit } ?: run {
                    if (activity.javaClass != SportsHubActivity::class.java) {
                        activity.startActivity(Intent(activity, SportsHubActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
                        activity.finish(); activity.overridePendingTransition(0, 0)
                    }
                }
            }
            4 -> { val cb = callback; if (cb != null) { cb() } else {
                    if (activity.javaClass != TvHomeActivity::class.java) {
                        activity.startActivity(Intent(activity, TvHomeActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            // Only this target gets the groups-root extra set to true.
                            putExtra("extra_show_groups_root", true)
                        })
                        activity.finish(); activity.overridePendingTransition(0, 0)
                    }
                }
            }
            5 -> { val cb = callback; if (cb != null) { cb() } else {
                    if (activity.javaClass != ServersBrowseActivity::class.java) {
                        activity.startActivity(Intent(activity, ServersBrowseActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
                        activity.finish(); activity.overridePendingTransition(0, 0)
                    }
                }
            }
            6 -> { val cb = callback; if (cb != null) { cb() } else {
                    // This is the same target as branch 1, launched with extra_server_mode set to
                    // true.
                    activity.startActivity(Intent(activity, AddonSearchActivity::class.java).putExtra("extra_server_mode", true))
                }
            }
            7 -> { val cb = callback; if (cb != null) { cb() } else {
                    activity.startActivity(Intent(activity, AddonLibraryActivity::class.java).putExtra("extra_server_mode", true))
                }
            }
            8 -> { val cb = callback; if (cb != null) { cb() } else {
                    // This uses an is check rather than exact-class equality, so subclasses of
                    // SearchActivity also skip navigation.
                    if (activity !is SearchActivity) {
                        activity.startActivity(Intent(activity, SearchActivity::class.java))
                        // Finishing happens only when leaving the guide, so switching between
                        // search and guide does not stack them.
                        if (activity is EpgGuideActivity) { activity.finish(); activity.overridePendingTransition(0, 0) }
                    }
                }
            }
            9 -> { val cb = callback; if (cb != null) { cb() } else {
                    if (activity !is EpgGuideActivity) {
                        activity.startActivity(Intent(activity, EpgGuideActivity::class.java))
                        // This mirrors branch 8: the search screen is finished only when the guide
                        // opens from it.
                        if (activity is SearchActivity) { activity.finish(); activity.overridePendingTransition(0, 0) }
                    }
                }
            }
            10 -> { val cb = callback; if (cb != null) { cb() } else {
                    if (activity.javaClass != VodBrowseActivity::class.java) {
                        activity.startActivity(Intent(activity, VodBrowseActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) })
                        activity.finish(); activity.overridePendingTransition(0, 0)
                    }
                }
            }
            11 -> { val cb = callback; if (cb != null) { cb() } else {
                    activity.startActivity(Intent(activity, VodSearchActivity::class.java))
                }
            }
            else -> { val cb = callback; if (cb != null) { cb() } else {
                    // Any branch value outside 0 to 11 ends up here.
                    activity.startActivity(Intent(activity, VodLibraryActivity::class.java))
                }
            }
        }
    }
}
