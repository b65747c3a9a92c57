/*
 * Serves the servers browse screen's buttons, with mode choosing the action. Modes 2 to 7 first
 * invalidate the home rows and close the side nav if it is open, then open a picker or start
 * another activity. Modes 5 to 7 do this only when the active parental policy allows settings
 * access; otherwise the click does nothing. Mode 0 gates the profile switcher on entitlement, and
 * mode 8 returns to the TV home activity and finishes this one. Any other mode opens the server
 * manager without a parental check or row invalidation.
 */
package app.server.browse

import android.content.Intent
import app.kotlin.AppHelpers
import app.ui.DialogHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import android.view.View

class ServersBrowseClickListener(val activity: ServersBrowseActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
    0 -> {
        // Profile switching is gated behind an entitlement check
        val f = activity
        // Without a valid entitlement the user sees the upsell dialog and the switcher is never
        // shown.
        if (!EntitlementManager(f).isEntitlementValid()) {
            DialogHelper.showPremiumUpsell(f, "Multiple Profiles")
        } else {
            AppHelpers.showProfileSwitcher(f, "servers",
                { ServersBrowseLambda(f, 2)() },
                ServersBrowseLambda(f, 2))
        }
    }
    1 -> {
        // Leave the side nav and focus the open category or the home rows
        val activity = activity
        // With no enabled servers the click does nothing, and the side nav stays open because
        // there is no content to move to.
        if (activity.repo.enabledServers().isNotEmpty()) {
            activity.closeSideNav()
            if (activity.activeCategory != null) {
                activity.focusActiveCategory()
            } else {
                activity.homeAdapter.refocusSelected()
            }
        }
    }
    2 -> {
        // Open server search (uses server mode)
        val activity = activity
        // Rows are invalidated before leaving, and closeSideNav runs only when sideNavOpen is set.
        activity.homeAdapter.invalidateRows(); if (activity.sideNavOpen) activity.closeSideNav()
        activity.startActivity(
            Intent(activity, AddonSearchActivity::class.java)
                .putExtra("extra_server_mode", true)
        )
    }
    3 -> {
        val activity = activity
        activity.homeAdapter.invalidateRows(); if (activity.sideNavOpen) activity.closeSideNav()
        activity.openServerPicker(null)
    }
    4 -> {
        // Open the library in server mode
        val activity = activity
        activity.homeAdapter.invalidateRows(); if (activity.sideNavOpen) activity.closeSideNav()
        activity.startActivity(
            Intent(activity, AddonLibraryActivity::class.java)
                .putExtra("extra_server_mode", true)
        )
    }
    5 -> {
        // Parental controls guard
        val activity = activity
        if (ParentalControl(activity).activePolicy().canAccessSettings) {
            val f = activity; f.homeAdapter.invalidateRows(); if (f.sideNavOpen) f.closeSideNav()
            f.startActivity(Intent(f, ServerManagerActivity::class.java))
        }
    }
    6 -> {
        val activity = activity
        if (ParentalControl(activity).activePolicy().canAccessSettings) {
            val f = activity; f.homeAdapter.invalidateRows(); if (f.sideNavOpen) f.closeSideNav()
            f.startActivity(Intent(f, AddonSettingsActivity::class.java))
        }
    }
    7 -> {
        // Settings guard
        val activity = activity
        if (ParentalControl(activity).activePolicy().canAccessSettings) {
            val f = activity; f.homeAdapter.invalidateRows(); if (f.sideNavOpen) f.closeSideNav()
            f.startActivity(Intent(f, SettingsHubActivity::class.java))
        }
    }
    8 -> {
        val f = activity
        // Records the servers nav entry as lastNavItemId, which ServersBrowseFocusRunnable mode 2
        // reads to restore focus.
        f.lastNavItemId = R.id.nav_servers
        f.startActivity(
            Intent(f, TvHomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("extra_from_other_section", true)
        )
        f.finish()
        // Called after finish with zero animations so the switch shows no transition.
        @Suppress("DEPRECATION")
        f.overridePendingTransition(0, 0)
    }
    else -> {
        val activity = activity
        activity.startActivity(Intent(activity, ServerManagerActivity::class.java))
    }
}
    }
}
