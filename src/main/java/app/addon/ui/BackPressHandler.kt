/*
 * Routes each back press to the handling for one screen, chosen by the integer kind, after casting
 * target to that screen's type. A kind that does not match its target's type fails with a
 * ClassCastException when the press arrives. Each branch first tries the screen's own steps in a
 * fixed order, such as closing panels, moving focus or dismissing overlays, and only then finishes
 * or exits. Several branches turn this callback off and dispatch the press again, so the next
 * enabled callback or the default behaviour handles it. The timed exit checks keep their
 * last-press time in fields of the activity, so those timestamps persist between presses.
 */
package app.addon.ui

import android.content.Context
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentManager
import app.settings.PlaylistSetupDialog
import app.vod.SeriesBrowseRunnable
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Back-press callback shared by several screens; [kind] selects the screen-specific handling
 * and [target] is the screen (or fragment manager) it acts on.
 */
class BackPressHandler(
    val kind: Int,
    val target: Any,
    enabled: Boolean = true,
) : OnBackPressedCallback(enabled) {
    // Fragment back stack handling starts disabled
    constructor(fragmentManager: FragmentManager) : this(8, fragmentManager, false)

    /**
     * Called by the dispatcher only while isEnabled is true. The kind-8 instance built by the
     * secondary constructor is not called until something outside this class enables it.
     */
    override fun handleOnBackPressed() {
        when (kind) {
            0 -> { // AddonSearch: discoverController handler
                val activity = target as AddonSearchActivity
                // A null discoverController counts as not handled, so the press falls through to the
                // dispatcher.
                if (activity.discoverController?.handleBack() != true) {
                    // The callback must be disabled before dispatching again, or the dispatcher
                    // would call this same callback and recurse. Nothing in this class turns it
                    // back on.
                    isEnabled = false
                    activity.onBackPressedDispatcher.onBackPressed()
                }
            }

            1 -> { // AddonSettings: saveSettings
                val activity = target as AddonSettingsActivity
                // saveSettings runs on every press, and this branch neither finishes nor
                // dispatches again, so closing the screen depends entirely on saveSettings.
                activity.saveSettings()
            }

            // Order of checks: an open sidebar, then an open category grid, then focus inside the
            // rows, then a timed exit when the activity is the task root, and otherwise the
            // default dispatch.
            2 -> { // AddonsBrowse: complex sidebar/category/row logic
                val activity = target as AddonsBrowseActivity
                val focused = activity.currentFocus
                if (activity.sidebarOpen) {
                    activity.hideSidebar()
                    if (activity.categoryOpen) {
                        // The grid's children are allowed to take focus before FocusRunnable (code
                        // 6) asks for it; posting it runs it after this press has been handled.
                        activity.recyclerCategoryGrid.descendantFocusability =
                            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                        activity.recyclerCategoryGrid.post(FocusRunnable(activity, 6))
                    } else {
                        activity.recyclerRows.descendantFocusability =
                            android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                        // Row focus is re-enabled on the adapter before refocusSelected, so the
                        // selected row can take focus.
                        activity.homeAdapter.setFocusEnabled(true)
                        activity.homeAdapter.refocusSelected()
                    }
                } else if (activity.categoryOpen) {
                    // Reached only with the sidebar already closed; closing the grid uses this
                    // press.
                    activity.closeCategoryGrid()
                } else if (focused != null && AddonsBrowseActivity.isDescendantOf(
                        focused,
                        activity.recyclerRows
                    )
                ) {
                    // If focusSelectedRow returns false, the sidebar opens instead.
                    if (!activity.homeAdapter.focusSelectedRow()) {
                        activity.showSidebar()
                    }
                } else if (activity.isTaskRoot) {
                    // Confirmation is needed if either the stored "confirm_exit_by_back" flag or
                    // the layout store's confirmExitEnabled is true.
                    val prefs = activity.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                    val legacyConfirm = prefs.getBoolean("confirm_exit_by_back", false)
                    val needConfirm = legacyConfirm || AddonLayoutStore(activity).confirmExitEnabled
                    if (!needConfirm) {
                        // moveTaskToBack sends the whole task to the background rather than
                        // finishing the activity.
                        activity.moveTaskToBack(true)
                    } else {
                        // lastResumeMs serves as the last-press time. With lastResumeMs 10000, a
                        // press at 11500 (gap 1500, under 2000) exits and resets it to 0; a press
                        // at 12500 shows the toast and stores 12500, which starts a new window.
                        val now = android.os.SystemClock.uptimeMillis()
                        if (now - activity.lastResumeMs < 2000L) {
                            activity.lastResumeMs = 0L
                            activity.moveTaskToBack(true)
                        } else {
                            activity.lastResumeMs = now
                            android.widget.Toast.makeText(
                                activity, R.string.press_back_again_to_exit, android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    // When the activity is not the task root, the press goes to the dispatcher's
                    // next handler or its default.
                    isEnabled = false
                    activity.onBackPressedDispatcher.onBackPressed()
                }
            }

            3 -> { // EpgGuide: TV back handling
                val activity = target as EpgGuideActivity
                // goBackToNow is tried when isNotTelevision returns false or the display is medium
                // or larger; otherwise the screen closes at once.
                if (!DisplayHelper.isNotTelevision(activity) || DisplayHelper.isMediumOrLarger(
                        activity
                    )
                ) {
                    val recycler = activity.recyclerEpgRows
                    // goBackToNow is only consulted while the EPG rows hold focus; a true result
                    // uses the press and keeps the screen open.
                    if (recycler.hasFocus() && activity.rowAdapter.goBackToNow()) {
                        return
                    }
                }
                activity.finish()
            }

            4 -> { // TvHome: complex TV back handling
                val activity = target as TvHomeActivity
                // Cleared on every press, before any handler runs.
                activity.backKeyPressed = false
                // isTV holds the result of isNotTelevision, and every isTV test below uses that
                // result. For example, the live TV controller is asked first only when
                // isNotTelevision returns true.
                val isTV = DisplayHelper.isNotTelevision(activity)
                var handled = false
                if (isTV) {
                    val ltv = activity.liveTvController
                    if (ltv != null) {
                        val consumed = ltv.handleBack()
                        if (consumed) {
                            handled = true
                        }
                    }
                }
                // A press used by the live TV controller stops here, so none of the steps below
                // run.
                if (handled) {
                    return
                }
                val pendingPlaylist = activity.pendingPlaylistId
                // A pending playlist id takes priority: the group order is saved and nothing else
                // happens on this press.
                if (pendingPlaylist != null) {
                    activity.saveGroupOrder()
                } else if (activity.currentCategory != null) {
                    activity.closeCurrentCategory()
                } else {
                    val focused = activity.currentFocus
                    var inEpgRows = false
                    if (focused != null && TvHomeActivity.isDescendantOf(
                            focused,
                            activity.recyclerEpgRows
                        )
                    ) {
                        inEpgRows = true
                    }
                    // With focus in the EPG rows the press always ends in this block. When isTV is
                    // false, goBackToNow may use the press first. Otherwise the scroll offset is
                    // rewound and focus returns to the category rail.
                    if (inEpgRows) {
                        if (!isTV) {
                            val snapped = activity.epgRowAdapter.goBackToNow()
                            if (snapped) {
                                return
                            }
                        }
                        val offset = activity.epgScrollController
                        // The offset is reset when either value or notifiedValue is not zero, so a
                        // difference in either one is enough to trigger it.
                        if ((offset.value != 0) || (offset.notifiedValue != 0)) {
                            offset.setValue(0, "Back-rewind", false)
                        }
                        TvHomeActivity.returnToCategoryRail(activity)
                        return
                    }
                    var inCategories = false
                    if (focused != null && TvHomeActivity.isDescendantOf(
                            focused,
                            activity.recyclerCategories
                        )
                    ) {
                        inCategories = true
                    }
                    if (inCategories) {
                        // Focus in the category list sends focus back through restoreFocus instead
                        // of exiting.
                        TvHomeActivity.restoreFocus(activity)
                        return
                    }
                    // When isTV is false and nothing useful has focus (no view, or the empty
                    // view), the panel's visibility decides where focus goes, and the press never
                    // leads to an exit.
                    if (!isTV && (focused == null || focused === activity.emptyView)) {
                        if (activity.categoryPanelVisible) {
                            TvHomeActivity.restoreFocus(activity)
                        } else {
                            TvHomeActivity.returnToCategoryRail(activity)
                        }
                        return
                    }
                    // The flag is read through prefsManager here, unlike the direct
                    // SharedPreferences read in kind 2.
                    val confirmPref = activity.prefsManager.prefs.getBoolean("confirm_exit_by_back", false)
                    if (!confirmPref && !AddonLayoutStore(activity).confirmExitEnabled) {
                        TvHomeActivity.stopPlaybackOrMinimise(activity)
                    } else {
                        val now = android.os.SystemClock.uptimeMillis()
                        // The window is backPressWindowMs rather than a fixed 2000. With
                        // lastBackPressMs at 5000 and a window of W, a press at 5000+W-1 exits,
                        // while a press at 5000+W shows the toast, because the test is strictly
                        // less-than.
                        if (now - activity.lastBackPressMs < activity.backPressWindowMs) {
                            activity.lastBackPressMs = 0L
                            TvHomeActivity.stopPlaybackOrMinimise(activity)
                        } else {
                            activity.lastBackPressMs = now
                            android.widget.Toast.makeText(
                                activity, R.string.press_back_again_to_exit, android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }

            5 -> { // AddonPlayer: back priority chain: episodes -> controls -> intro -> postplay -> finish
                val activity = target as AddonPlayerActivity
                // focusLocked is checked before episodesVisible, so a locked focus always leads to
                // hideEpisodesPanel first.
                if (activity.focusLocked) {
                    activity.hideEpisodesPanel()
                } else if (activity.episodesVisible) {
                    activity.showOverlay()
                } else if (activity.buttonSkipIntro.visibility == android.view.View.VISIBLE && !activity.episodesVisible) {
                    // The two pending flags are set before the skip button is hidden, both through
                    // hideIntroSkip(false) and directly as GONE.
                    activity.introSkipPending = true
                    activity.autoPlayPending = true
                    activity.hideIntroSkip(false)
                    activity.buttonSkipIntro.visibility = android.view.View.GONE
                    activity.showTvControls()
                    // requestFocus fails on a view that cannot take focus, so focusCatcher is made
                    // focusable first.
                    activity.focusCatcher.isFocusable = true
                    activity.focusCatcher.isFocusableInTouchMode = true
                    activity.focusCatcher.requestFocus()
                } else if (activity.postPlayShown && activity.metaChanged) {
                    activity.autoPlayBlocked = true
                    activity.startingNextEpisode = false
                    // The countdown runnable is removed and any running source search is
                    // cancelled, and the job reference is cleared, before the post-play view is
                    // hidden.
                    activity.countdownHandler.removeCallbacks(activity.postPlayRunnable)
                    activity.sourceSearchJob?.cancel(null)
                    activity.sourceSearchJob = null
                    activity.hidePostPlay()
                    activity.focusCatcher.requestFocus()
                } else {
                    activity.finish()
                }
            }

            6 -> { // Player: guide overlay -> local playback -> controller -> finish
                val activity = target as PlayerActivity
                val overlay = activity.guideOverlay
                // A visible guide overlay always uses the press, whatever its handleBack returns.
                if (overlay != null && overlay.visibility == android.view.View.VISIBLE) {
                    overlay.handleBack()
                } else if (activity.restoreLocalPlayback()) {
                    // consumed
                } else if (activity.playerView.isControllerFullyVisible) {
                    // Only a fully visible controller is hidden; a partly visible one falls
                    // through to finish.
                    activity.playerView.hideController()
                } else {
                    activity.finish()
                }
            }

            7 -> { // Recordings: TV-or-leanback -> restore focus; else finish
                val activity = target as RecordingsActivity
                // The device counts as TV if any one test passes: the UI mode is television, or it
                // has the leanback or television feature. If the cast yields null, the first test
                // is false.
                val um = activity.getSystemService(android.content.Context.UI_MODE_SERVICE)
                        as? android.app.UiModeManager
                val isTV = um?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                        activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) ||
                        activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEVISION)
                // Focus is only restored when focusedRowIndex finds an item (index >= 0);
                // otherwise the screen closes.
                if (isTV && activity.focusedRowIndex() >= 0) {
                    activity.restoreFocus()
                } else {
                    activity.finish()
                    // Passing 0, 0 right after finish removes the closing animation.
                    activity.overridePendingTransition(0, 0)
                }
            }

            8 -> { // FragmentManager: complex fragment backstack pop
                val manager = target as FragmentManager
                // androidx's own back callback of the fragment manager, merged here by R8: it pops
                // the top back stack entry.
                manager.popBackStackImmediate()
            }

            9 -> { // ServersBrowse: list mode / detail mode back handling
                val activity = target as ServersBrowseActivity
                // Until navigated is set, back closes the screen at once.
                if (!activity.navigated) {
                    activity.finish()
                    return
                }
                if (activity.inListMode) {
                    val servers = activity.store.list()
                    // With no servers, or none enabled, any returns false and the screen finishes
                    // instead of leaving list mode.
                    val hasEnabled = servers.any { it.enabled }
                    if (hasEnabled) {
                        activity.exitListMode()
                        activity.refreshLayout()
                    } else {
                        activity.finish()
                    }
                } else {
                    // In detail mode, a press while finishing or destroyed does nothing, yet it is
                    // still used.
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        if (activity.detailView != null) {
                            activity.closeDetail()
                        } else {
                            activity.finish()
                        }
                    }
                }
            }

            10 -> { // PlaylistSetupDialog: dismiss callback
                val dialog = target as PlaylistSetupDialog
                // The dialog's own dismiss action fully decides the outcome; the press is not
                // passed on.
                dialog.dismissAction()
            }

            11 -> { // SettingsHub: goBack()
                val activity = target as SettingsHubActivity
                // goBack fully decides the outcome; the press is not passed on.
                activity.goBack()
            }

            12 -> { // SeriesBrowse: sub-panel -> back to category rail -> finish
                val activity = target as SeriesBrowseActivity
                val focused = activity.currentFocus
                if (activity.categoriesShown) {
                    var inPosters = false
                    if (focused != null) {
                        val posters = activity.recyclerPosters
                        var v: android.view.View? = focused
                        // The loop walks up the parents; the safe cast stops at the first parent
                        // that is not a View, such as the view root, so an unattached chain ends
                        // with inPosters false.
                        while (v != null) {
                            if (v === posters) {
                                inPosters = true
                                break
                            }
                            v = v.parent as? android.view.View
                        }
                    }
                    if (!inPosters) {
                        var inCategories = false
                        if (focused != null) {
                            val cats = activity.recyclerCategories
                            var v: android.view.View? = focused
                            while (v != null) {
                                if (v === cats) {
                                    inCategories = true
                                    break
                                }
                                v = v.parent as? android.view.View
                            }
                        }
                        // Focus outside both lists is passed to the dispatcher. Either way this
                        // block returns, so the code below it is skipped.
                        if (inCategories) {
                            SeriesBrowseActivity.restoreFocus(activity)
                        } else {
                            isEnabled = false
                            activity.onBackPressedDispatcher.onBackPressed()
                        }
                        return
                    }
                }
                // This is reached when categories are hidden or focus is in the posters: the
                // categories are shown and SeriesBrowseRunnable (code 4) runs 200 ms later on the
                // main thread.
                activity.setCategoriesVisible(true)
                activity.recyclerCategories.postDelayed(SeriesBrowseRunnable(activity, 4), 200L)
            }

            13 -> { // VodBrowse: grid / rail-collapse / full-grid / finish
                val activity = target as VodBrowseActivity
                val focused = activity.currentFocus
                // While rows are loading with content present, the rail collapses and focus moves
                // to the full grid if it is visible, otherwise to the rows. Without content the
                // screen closes with no animation.
                if (activity.isLoadingRows) {
                    if (activity.hasContent()) {
                        activity.collapseRail()
                        if (activity.gridVisible) {
                            activity.recyclerFullGrid.descendantFocusability =
                                android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                            activity.recyclerFullGrid.requestFocus()
                        } else {
                            activity.recyclerRows.descendantFocusability =
                                android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                            activity.homeAdapter.setFocusEnabled(true)
                            activity.homeAdapter.refocusSelected()
                        }
                    } else {
                        activity.finish()
                        activity.overridePendingTransition(0, 0)
                    }
                } else if (activity.gridVisible) {
                    // A visible full grid is left before any focus or exit handling.
                    activity.exitFullGrid()
                } else if (!(focused != null && run {
                        var v: android.view.View? = focused
                        var result = false
                        while (v != null) {
                            if (v === activity.recyclerRows) {
                                result = true
                                break
                            }
                            v = v.parent as? android.view.View
                        }
                        result
                    })
                ) {
                    val um = activity.getSystemService(android.content.Context.UI_MODE_SERVICE)
                            as? android.app.UiModeManager
                    val isTV = um?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                            activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) ||
                            activity.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEVISION)
                    // Outside the rows, a non-TV device closes the screen, while a TV restores
                    // focus.
                    if (!isTV) {
                        activity.finish()
                        activity.overridePendingTransition(0, 0)
                    } else {
                        activity.restoreFocus()
                    }
                } else if (!activity.homeAdapter.focusSelectedRow()) {
                    activity.restoreFocus()
                }
            }

            else -> { // VodSearch: discoverSection handler
                // This branch covers 14 and any kind not listed above, negative values included,
                // so any such kind must come with a VodSearchActivity target.
                val activity = target as VodSearchActivity
                // A null discoverSection counts as not handled, so the press is passed on to the
                // dispatcher.
                if (activity.discoverSection?.handleBack() != true) {
                    isEnabled = false
                    activity.onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

}
