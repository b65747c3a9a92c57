/*
 * Handles D-pad keys for two focus areas of the servers browse activity: mode 0 for the top bar
 * and every other mode for the side nav. Only ACTION_DOWN events are acted on, and all other
 * actions return false. Mode 0 opens the side nav on LEFT, but only on TV-type devices, and on
 * DOWN moves focus into the scroll row or the home rows. The side nav mode handles RIGHT alone.
 */
package app.server.browse

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

class ServersBrowseKeyListener(val activity: ServersBrowseActivity, val mode: Int)
    : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean = when (mode) {

        0 -> {
            // DPAD_LEFT opens the side nav on TV devices, DPAD_DOWN moves into the content
            val f = activity
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // A device counts as a TV if its UI mode is television or it reports the
                        // leanback or television feature; on other devices LEFT returns false and
                        // default focus search runs.
                        val uiModeManager = f.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                        @Suppress("DEPRECATION")
                        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                            f.packageManager.let {
                                it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                                    it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                            }
                        if (isTv) {
                            f.openSideNav()
                            true
                        } else {
                            false
                        }
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val snap = f.scrollRow
                        val scClick = f.scrollRowLayout
                        // The scroll row wins only when it is visible and has at least one child.
                        // Otherwise DOWN goes to the home rows if any exist, and with neither it
                        // returns false.
                        if (snap != null && snap.visibility == View.VISIBLE &&
                            (scClick?.childCount ?: 0) > 0
                        ) {
                            scClick?.getChildAt(0)?.requestFocus()
                            true
                        } else if (f.browseRows.isNotEmpty() ||
                            f.continueWatchingRow != null || f._upNextRow != null
                        ) {
                            f.homeAdapter.refocusSelected()
                            true
                        } else {
                            false
                        }
                    }

                    else -> false
                }
            } else {
                false
            }
        }

        else -> {
            val activity = activity
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // Navigate into adapter cards when side panel focused
                        if (activity.repo.enabledServers().isNotEmpty()) {
                            activity.closeSideNav(); activity.focusContent()
                        }
                        true
                    }

                    else -> false
                }
            } else {
                false
            }
        }
    }
}
