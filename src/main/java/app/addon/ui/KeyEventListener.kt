/*
 * Maps D-pad, Enter and Back keys to focus moves, playback control or callbacks for many screens.
 * It chooses the behaviour by kind and casts target to the type that kind expects. Only
 * ACTION_DOWN events trigger work, except Back in kind 3, which also reacts on ACTION_UP.
 * Returning true consumes the key, so the system's own focus search does not run; several branches
 * return true even when nothing was focused, which keeps focus in place. The secondary constructor
 * fixes kind 6, where left and right become -1 and 1 passed to a callback.
 */
package app.addon.ui

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.settings.SettingsRowAdapter
import app.ui.UpdateBanner
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

// ---------------------------------------------------------------------------
// KeyEventListener
// ---------------------------------------------------------------------------

class KeyEventListener(
    private val kind: Int,
    private val target: Any
) : View.OnKeyListener {

    /**
     * A kind that does not match its target throws ClassCastException at the first key. This
     * constructor therefore pairs a step callback with kind 6, the only kind that casts its target
     * to a function.
     */
    constructor(callback: Function1<Int, Unit>) : this(6, callback)

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        when (kind) {
            0 -> {
                val activity = target as AddonDetailActivity
                val evt = event
                val keyCodeRight = KeyEvent.KEYCODE_DPAD_UP
                // Up jumps straight to the back button instead of the nearest view above.
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == keyCodeRight) {
                    val index = activity.findViewById<View>(R.id.addon_detail_back)
                    index.requestFocus()
                    return true
                }
                val acta = KeyEvent.ACTION_DOWN
                val keyCodeDown = KeyEvent.KEYCODE_DPAD_DOWN
                if (evt.action == acta && keyCode == keyCodeDown) {
                    // Down is consumed even if the chosen season has no row. With no seasons it
                    // returns false, so normal focus search can move down.
                    if (activity.seasons.isNotEmpty()) {
                        // The season to focus is lastSeason if positive, else selectedSeason if
                        // positive, else the last entry in seasons. Example: lastSeason 0 and
                        // selectedSeason 3 pick 3; both 0 with seasons 1, 2, 4 pick 4.
                        val targetSeason = activity.lastSeason.takeIf { it > 0 } ?: activity.selectedSeason.takeIf { it > 0 } ?: activity.seasons.last()
                        val indexA = activity.seasonAdapter.indexOfSeason(targetSeason)
                        if (indexA >= 0) {
                            activity.seasonAdapter.focusItem(indexA)
                        }
                        return true
                    }
                    return false
                }
                return false
            }
            1 -> {
                val handler = target as FilterAdapter
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    val callback = handler.keyHandler
                    // The handler's result is ignored and the key is always consumed, so
                    // keyHandler alone decides what Down does.
                    callback.onKey(v, keyCode, evt)
                    return true
                }
                return false
            }
            2 -> {
                val activity = target as AddonsBrowseActivity
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right hides the sidebar, then sends focus to the open category grid or, if
                    // none is open, to the home rows.
                    activity.hideSidebar()
                    if (activity.categoryOpen) {
                        val catGrid = activity.recyclerCategoryGrid
                        // Descendant focusability is reset before focusing, because a ViewGroup
                        // that blocks descendants will not pass focus to its rows.
                        catGrid.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                        // Posted so the lookup runs after the next layout. If position 0 is still
                        // unbound, no view takes focus, yet the key stays consumed.
                        activity.recyclerCategoryGrid.post {
                            val firstHolder = activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(0)
                            if (firstHolder != null) {
                                firstHolder.itemView.requestFocus()
                            }
                        }
                        return true
                    }
                    val rowsRv = activity.recyclerRows
                    rowsRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                    // The rows path re-enables adapter focus before calling refocusSelected, in
                    // the same order as kind 10's rows path.
                    activity.homeAdapter.setFocusEnabled(true)
                    activity.homeAdapter.refocusSelected()
                    return true
                }
                return false
            }
            3 -> {
                val mainRowManga = target as UpdateBanner
                val lambda = mainRowManga.focusLostCallback
                val evt = event

                // Back is split across press and release. A first, non-repeated press sets
                // isShowing, and only a release with that flag set clears it and hands
                // pendingFocus to focusLostCallback. Auto-repeated presses, or a release without a
                // matching press, fall through as unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (evt.action == KeyEvent.ACTION_DOWN && evt.repeatCount == 0) {
                        mainRowManga.isShowing = true
                        return true
                    }
                    if (evt.action == KeyEvent.ACTION_UP && mainRowManga.isShowing) {
                        mainRowManga.isShowing = false
                        val refocusCallback = mainRowManga.focusLostCallback
                        val lastFocusedView = mainRowManga.pendingFocus
                        refocusCallback(lastFocusedView)
                        return true
                    }
                    return false
                }

                val up = KeyEvent.KEYCODE_DPAD_UP
                val right = KeyEvent.KEYCODE_DPAD_DOWN
                val focusable = KeyEvent.KEYCODE_DPAD_LEFT
                val focusedIndex = KeyEvent.KEYCODE_DPAD_RIGHT
                // Directional keys act only on press. Up is swallowed, down calls
                // focusLostCallback with pendingFocus, and left or right step through
                // getFocusableButtons by position.
                return if (evt.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        // Consumed without moving focus
                        up -> true
                        right -> {
                            val target = mainRowManga.pendingFocus
                            lambda(target)
                            true
                        }
                        focusable -> {
                            val buttons = mainRowManga.getFocusableButtons()
                            val btnIndex = buttons.indexOf(v)
                            // Stops at the first button instead of wrapping, yet still consumes
                            // the key. A view not in the list gives -1 and nothing moves.
                            if (btnIndex > 0) {
                                buttons[btnIndex - 1].requestFocus()
                            }
                            true
                        }
                        focusedIndex -> {
                            val buttons = mainRowManga.getFocusableButtons()
                            val btnIndex = buttons.indexOf(v)
                            // Example: with three buttons, right on index 2 does nothing but is
                            // consumed, so focus cannot leave the banner sideways.
                            if (btnIndex >= 0 && btnIndex < buttons.lastIndex) {
                                buttons[btnIndex + 1].requestFocus()
                            }
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
            4 -> {
                val opts = target as LinearLayout
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Right enters the layout at its first child. An empty layout returns false,
                    // so the key is handled normally.
                    val firstChild = opts.getChildAt(0)
                    if (firstChild != null) {
                        firstChild.requestFocus()
                        return true
                    }
                    return false
                }
                return false
            }
            5 -> {
                val activity = target as PlayerActivity
                val evt = event
                // Releases are ignored outright, while auto-repeat presses act again on each
                // repeat.
                if (evt.action != KeyEvent.ACTION_DOWN) return false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        val player = activity.player
                        if (player != null) {
                            // Flipping playWhenReady pauses or resumes, and the icon is refreshed
                            // after the flip. With no player the key is still consumed.
                            val wasPlaying = player.playWhenReady
                            player.playWhenReady = !wasPlaying
                            activity.updatePlayPauseIcon()
                        }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Left and right seek by the same seekStepMs magnitude, negated for left,
                        // and the key code goes along to seekWithKey.
                        val back = -activity.seekStepMs()
                        activity.seekWithKey(keyCode, back)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        val forward = activity.seekStepMs()
                        activity.seekWithKey(keyCode, forward)
                        return true
                    }
                    else -> return false
                }
            }
            6 -> {
                // Other keys and releases return false; only left and right are consumed.
                val callback = target as Function1<Any, Any>
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        callback(-1)
                        return true
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        callback(1)
                        return true
                    }
                    return false
                }
                return false
            }
            7 -> {
                val row = target as SettingsRowAdapter
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    // The result of onRefresh, taken as a Boolean, decides whether the key is
                    // consumed. Without a callback the key passes on.
                    val callback = row.onRefresh
                    if (callback != null) {
                        return callback() as Boolean
                    }
                    return false
                }
                return false
            }
            8 -> {
                val activity = target as SeriesBrowseActivity
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // The key is consumed at once, while the focus attempt runs 200 ms after the
                    // categories are shown.
                    activity.setCategoriesVisible(true)
                    activity.recyclerCategories.postDelayed(Runnable {
                        val kept = activity.keptNodePositions
                        // keptNodePositions is tried from its last entry back to its first, and
                        // the first position with a bound holder takes focus. Example: kept 3, 8,
                        // 12 with only 3 and 8 on screen focuses 8. If none is bound, the
                        // adapter's selected position is tried; if that is unbound too, focus
                        // stays put.
                        for (byteIndex in kept.size - 1 downTo 0) {
                            val holder = activity.recyclerCategories.findViewHolderForAdapterPosition(kept[byteIndex])
                            if (holder != null) {
                                holder.itemView.requestFocus()
                                return@Runnable
                            }
                        }
                        val selected = activity.seriesCatAdapter.getSelectedPos()
                        val finalHolder = activity.recyclerCategories.findViewHolderForAdapterPosition(selected) ?: return@Runnable
                        finalHolder.itemView.requestFocus()
                    }, 200L)
                    return true
                }
                return false
            }
            9 -> {
                val activity = target as SeriesDetailActivity
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // The target season is previousSeason if positive, else the first season's
                    // number. Example: previousSeason 0 with seasons 2 and 3 gives 2. Down is
                    // consumed even when nothing gets focused, including when there are no
                    // seasons.
                    val previousSeason = activity.previousSeason.takeIf { it > 0 }
                    val fallbackNumber = activity.seasons.firstOrNull()?.seasonNumber
                    val target = previousSeason ?: fallbackNumber
                    if (target != null) {
                        val index = activity.seasonAdapter.indexOfSeason(target)
                        if (index >= 0) {
                            activity.seasonAdapter.focusItem(index)
                        }
                    }
                    return true
                }
                return false
            }
            10 -> {
                val activity = target as VodBrowseActivity
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Without content the key is still consumed, so focus does not move.
                    if (activity.hasContent()) {
                        activity.collapseRail()
                        // gridVisible is compared with true, so null counts as not visible and the
                        // rows path runs.
                        if (activity.gridVisible == true) {
                            val gridRv = activity.recyclerFullGrid
                            gridRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                            activity.recyclerFullGrid.requestFocus()
                        } else {
                            val rowsRv = activity.recyclerRows
                            rowsRv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                            activity.homeAdapter.setFocusEnabled(true)
                            activity.homeAdapter.refocusSelected()
                        }
                    }
                    return true
                }
                return false
            }
            else -> {
                // Any kind above 10 lands here and expects a VodLibraryActivity target.
                val outer = target as VodLibraryActivity
                val evt = event
                if (evt.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    val adapter = outer.adapter
                    // With items, Down marks loadedOnce and scrolls to the selected entry,
                    // consuming the key. An empty list returns false, so default focus search
                    // applies.
                    if (adapter.items.size > 0) {
                        outer.loadedOnce = true
                        outer.scrollToSelected()
                        return true
                    }
                    return false
                }
                return false
            }
        }
    }
}
