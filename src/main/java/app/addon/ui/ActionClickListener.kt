/*
 * Routes a click on the add-on browse screen to one destination, chosen by the integer action code
 * fixed at construction. Each branch acts on the shared AddonsBrowseActivity. Most branches
 * refresh the home adapter's rows and close the sidebar before starting another screen. One
 * returns to the TV home and finishes this screen, one gates the profile switcher on entitlement,
 * and one closes the sidebar and hands focus back to the content.
 */
package app.addon.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import app.kotlin.AppHelpers
import app.ui.DialogHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Codes 0 to 6 have their own branches, and any other value opens the search screen without the
 * discover extra.
 */
class ActionClickListener(private val activity: AddonsBrowseActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val w = activity
            when (action) {
                0 -> { w.homeAdapter.invalidateRows(); if (w.sidebarOpen) w.hideSidebar(); w.startActivity(Intent(w, AddonSearchActivity::class.java).putExtra("extra_discover_mode", true)) }
                1 -> w.openActivity(AddonLibraryActivity::class.java)
                2 -> { w.homeAdapter.invalidateRows(); if (w.sidebarOpen) w.hideSidebar(); w.startActivity(Intent(w, AddonSettingsActivity::class.java)) }
                3 -> {
                    val p = ParentalControl(w).activePolicy()
                    // Settings opens only when the active parental policy allows it, and otherwise
                    // the click does nothing.
                    if (p.canAccessSettings) { w.homeAdapter.invalidateRows(); if (w.sidebarOpen) w.hideSidebar(); w.startActivity(Intent(w, SettingsHubActivity::class.java)) }
                }
                // The home nav item is set as the default focus before leaving. CLEAR_TOP with
                // SINGLE_TOP brings an existing TvHomeActivity in the task forward instead of
                // stacking a new one. overridePendingTransition(0, 0) removes the animation.
                4 -> { w.defaultFocusId = R.id.addons_nav_home; w.startActivity(Intent(w, TvHomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("extra_from_other_section", true)); w.finish(); w.overridePendingTransition(0, 0) }
                5 -> { if (!EntitlementManager(w).isEntitlementValid()) DialogHelper.showPremiumUpsell(w, "Multiple Profiles") else AppHelpers.showProfileSwitcher(w, "addons", AddonsBrowseHandler(w, 14), { ProfileAvatars.bindLabel(w, w.findViewById(R.id.icon_account), true) }) }
                // An open category grid is restored. Otherwise the rows list accepts focus again
                // and the selected row gets it back.
                6 -> { w.hideSidebar(); if (w.categoryOpen) w.restoreCategoryGrid() else { w.recyclerRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS; w.homeAdapter.setFocusEnabled(true); w.homeAdapter.refocusSelected() } }
                else -> w.openActivity(AddonSearchActivity::class.java)
            }
    }
}
