/*
 * Runs one of several home-screen actions on TvHomeActivity, chosen by kind, when posted as a
 * Runnable. Any kind other than 0 to 17 calls reloadCategory. Kinds 0 and 6 both update the
 * timeline zoom, and kinds 8 and 11 both call restoreLastChannel(false, false). Several branches
 * clear a stored task or pending value before acting. Many also check isFinishing, isDestroyed or
 * the lifecycle state, since the activity may have gone away by the time the runnable runs.
 */
package app.home.channels

import android.os.SystemClock
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.home.TvHomeActivity

class HomeActionRunnable(
    val activity: TvHomeActivity,
    val kind: Int,
) : Runnable {

    override fun run() {
        with(activity) {
            when (kind) {
                0 -> updateEpgTimelineZoom()

                1 -> {
                    // isPlayerOpen is cleared before refreshWhenIdle runs.
                    isPlayerOpen = false
                    refreshWhenIdle()
                }

                2 -> AccountSyncManager.saveAccountChange(this)

                3 -> {
                    if (epgVisible) {
                        // pendingViewModelReset is read before both flags are cleared. This picks
                        // a full channel reload or only a category reset, and nothing happens when
                        // the guide is not visible.
                        val reloadChannels = pendingViewModelReset
                        epgVisible = false
                        pendingViewModelReset = false
                        if (reloadChannels) {
                            loadChannels()
                        } else {
                            viewModel.updateCategory(null)
                        }
                    }
                }

                4 -> {
                    // Both stored values are taken and then cleared, so running this again does
                    // nothing. The player launches only when a channel was stored.
                    val channel = epgChannel
                    val programme = epgProgramme
                    epgChannel = null
                    epgProgramme = null
                    if (channel != null) {
                        updatePreview(channel, programme)
                        launchPlayer()
                    }
                }

                5 -> {
                    // Jumps to the channel whose number has been typed so far.
                    val numberView = channelNumberView
                    val buffer = channelNumberBuffer
                    if (buffer.isEmpty()) {
                        numberView?.visibility = View.GONE
                        return
                    }

                    // The typed number is 1-based and clamped to the rows. For example, with 20
                    // rows, "5" gives 4, "0" gives 0 and "99" gives 19. A number too large for
                    // Int, or no rows, gives -1 and no jump.
                    val itemCount = epgRowAdapter.rows.size
                    val target = if (itemCount > 0 && buffer.isNotEmpty()) {
                        buffer.toString().toIntOrNull()
                            ?.let { (it - 1).coerceIn(0, itemCount - 1) }
                            ?: -1
                    } else {
                        -1
                    }

                    if (target >= 0) {
                        epgRowAdapter.scrollToPosition(target, 0)
                        val row = epgRowAdapter.rows.getOrNull(target)
                        row?.let {
                            tuneChannel(it.channel)
                            updatePreview(it.channel, null)
                        }
                    }
                    // The buffer is cleared and the number view hidden whether or not a row was
                    // found.
                    buffer.clear()
                    numberView?.visibility = View.GONE
                }

                6 -> updateEpgTimelineZoom()

                7 -> {
                    // The return is logged only when the activity is resumed and no resume is
                    // pending.
                    if (!isFinishing && !isDestroyed && !isPendingResume && lifecycle.currentState >= Lifecycle.State.RESUMED) {
                        logLiveGuideReturn("after-focus-retry")
                    }
                }

                8 -> restoreLastChannel(false, false)

                9 -> {
                    // The start time is recorded before the startup sync launches in
                    // lifecycleScope, which cancels it with the activity lifecycle.
                    lastLoadStartMs = SystemClock.uptimeMillis()
                    lifecycleScope.launch { HomeStartupSyncTask(activity).run() }
                }

                10 -> {
                    // The scroll to the selected category happens only while focus is inside the
                    // visible category panel.
                    pendingFocusRunnable = null
                    val focusedView = currentFocus
                    if (categoryPanelVisible && focusedView != null &&
                        TvHomeActivity.isDescendantOf(focusedView, findViewById<View>(R.id.tv_category_panel))
                    ) {
                        scrollToSelectedCategory()
                    }
                }

                11 -> restoreLastChannel(false, false)

                12 -> {
                    if (categoryLocked && !isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        loadActiveProfile(autoHideEnabled)
                    }
                }

                13 -> {
                    // Group options open only if the long-press detector is still active and a
                    // last category exists.
                    categoryController = null
                    if (!isFinishing && !isDestroyed && categoryLongPressDetector.isActive) {
                        lastCategory?.let { showGroupOptions(it) }
                    }
                }

                14 -> {
                    // The focused channel is activated only if activeProfileStore is still active
                    // when the delay ends.
                    epgLongPressTask = null
                    if (!isFinishing && !isDestroyed && activeProfileStore.isActive) {
                        epgRowAdapter.activateFocusedChannel()
                    }
                }

                15 -> {
                    // The long-press handler runs only if backPressDetector is still active.
                    backLongPressTask = null
                    if (!isFinishing && !isDestroyed && backPressDetector.isActive) {
                        handleBackLongPress()
                    }
                }

                16 -> resetForProfileSwitch()

                17 -> {
                    if (!isFinishing && !isDestroyed) {
                        // This differs from kinds 8 and 11 by passing true as the first argument,
                        // and it is guarded against a finishing or destroyed activity.
                        restoreLastChannel(true, false)
                    }
                }

                else -> reloadCategory()
            }
        }
    }
}
