/*
 * Backs several three-argument callbacks with one `Lambda`/`Function3` class, choosing behavior by
 * `kind` and casting the untyped arguments to match. For kinds 0 and 1 the arguments are focused
 * position, key code and `KeyEvent`; a position maps to row = position / columns and column =
 * position % columns. Moves go through `grid.focusPosition`, and held keys are throttled through
 * the grid's `lastRepeatMillis`, which all directions share. Kind 1 adds the menu key, left and
 * top exit callbacks, load-more requests and row scrolling. Kinds 2 and 3 show programme details
 * from different screens, and other kinds return a new `CallbackLambda`.
 */
package app.addon.ui

import android.os.SystemClock
import android.view.KeyEvent
import app.epg2.ChannelMenu
import app.epg2.EpgChannelUtils
import app.sports.hub.CallbackLambda
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity

// Shared three-argument callback; [kind] selects grid D-pad handling (0, 1),
// programme details (2, 3) or building a CallbackLambda (any other value).
@Suppress("UNCHECKED_CAST")
class KeyNavLambda(val kind: Int, val target: Any) :
    Lambda<Any?>(3), Function3<Any?, Any?, Any?, Any?> {
    /**
     * Key kinds return a Boolean, where true means the key was consumed; kinds 2 and 3 return
     * Unit, and the last branch returns a `CallbackLambda`.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            0 -> {
                val focusedPosition = (p1 as Number).toInt()
                val keyCode = (p2 as Number).toInt()
                val event = p3 as KeyEvent
                val grid = target as GridKeyNavigator
                // Key-up and other actions return false so they pass through; each move happens
                // once, on the down event.
                if (event.action != KeyEvent.ACTION_DOWN) return false
                // Position -1 means no item holds focus; the key is still consumed so focus does
                // not leave the grid.
                if (focusedPosition == -1 || grid.items.isEmpty()) return true
                // Guards the divisions and remainders below against a span count of zero.
                val columns = grid.spanCount.coerceAtLeast(1)
                val repeating = event.repeatCount > 0
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // Example: with 4 columns, positions 0..3 are the top row; a first press
                        // there counts and calls the exit once, while repeats of a held key are
                        // consumed without exiting again.
                        if (focusedPosition < columns) {
                            if (!repeating) {
                                grid.topExitCount++
                                grid.onTopExit.invoke()
                            }
                            return true
                        }
                        // Held keys move at most one row per 85 ms
                        if (repeating) {
                            val now = SystemClock.uptimeMillis()
                            // The timestamp is shared with the other directions, so a move in one
                            // direction also delays repeats in another.
                            if (now - grid.lastRepeatMillis < 85L) return true
                            grid.lastRepeatMillis = now
                        }
                        grid.focusPosition(focusedPosition - columns)
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        // Example: 10 items in 4 columns give last row (10-1)/4 = 2; position 8
                        // stays put, and position 6 goes to min(10, 9) = 9.
                        if (focusedPosition / columns >= (grid.items.size - 1) / columns) return true
                        if (repeating) {
                            val now = SystemClock.uptimeMillis()
                            if (now - grid.lastRepeatMillis < 85L) return true
                            grid.lastRepeatMillis = now
                        }
                        grid.focusPosition((focusedPosition + columns).coerceAtMost(grid.items.size - 1))
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // The left column does not wrap to the row above; the key is consumed
                        // without moving.
                        if (focusedPosition % columns == 0) return true
                        // Held keys move at most one column per 75 ms
                        if (repeating) {
                            val now = SystemClock.uptimeMillis()
                            if (now - grid.lastRepeatMillis < 75L) return true
                            grid.lastRepeatMillis = now
                        }
                        grid.focusPosition(focusedPosition - 1)
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        // In the last column, or past the final item, nothing moves, but the key
                        // still reaches the `return true` below.
                        if (focusedPosition % columns < columns - 1) {
                            val next = focusedPosition + 1
                            if (next < grid.items.size) {
                                if (repeating) {
                                    val now = SystemClock.uptimeMillis()
                                    if (now - grid.lastRepeatMillis < 75L) return true
                                    grid.lastRepeatMillis = now
                                }
                                grid.focusPosition(next)
                            }
                        }
                    }

                    else -> return false
                }
                return true
            }

            1 -> {
                val focusedPosition = (p1 as Number).toInt()
                val keyCode = (p2 as Number).toInt()
                val event = p3 as KeyEvent
                val grid = target as CatalogGridNavigator
                if (event.action != KeyEvent.ACTION_DOWN) return false
                if (focusedPosition == -1 || grid.items.isEmpty()) return true
                val columns = grid.spanCount.coerceAtLeast(1)
                val repeating = event.repeatCount > 0
                // Checked before the direction keys; a missing item or a null `preview` still
                // consumes the key.
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    val meta = grid.items.getOrNull(focusedPosition)?.preview
                    if (meta != null) {
                        grid.onMenu?.invoke(meta)
                    }
                    return true
                }
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (focusedPosition < columns) {
                            if (!repeating) {
                                val topExit = grid.onTopExit
                                if (topExit != null) {
                                    // `prepareExit` runs before the exit callback, and neither
                                    // runs when no callback is set.
                                    grid.prepareExit()
                                    topExit()
                                }
                            }
                            return true
                        }
                        // Held keys move at most one row per 100 ms
                        if (repeating) {
                            val now = SystemClock.uptimeMillis()
                            if (now - grid.lastRepeatMillis < 100L) return true
                            grid.lastRepeatMillis = now
                        }
                        grid.focusPosition(focusedPosition - columns)
                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        val row = focusedPosition / columns
                        val lastRow = (grid.items.size - 1) / columns
                        val loadMore = grid.onLoadMore
                        // On the last row, each press, held or not, asks for more items and is
                        // consumed without moving.
                        if (row >= lastRow) {
                            loadMore?.invoke()
                            return true
                        }
                        if (repeating) {
                            val now = SystemClock.uptimeMillis()
                            if (now - grid.lastRepeatMillis < 100L) return true
                            grid.lastRepeatMillis = now
                        }
                        val next = (focusedPosition + columns).coerceAtMost(grid.items.size - 1)
                        // Ask for more items when within two rows of the end
                        if (grid.items.size - next <= columns * 2 && loadMore != null) {
                            loadMore()
                        }
                        // Only a fresh press scrolls to the new row; held repeats rely on
                        // `focusPosition` alone.
                        if (!repeating) {
                            grid.scrollToRow(next / columns)
                        }
                        grid.focusPosition(next)
                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Like the top edge, the left column leaves the grid once per press
                        // through `prepareExit` and then `onLeftExit`.
                        if (focusedPosition % columns == 0) {
                            if (!repeating) {
                                val leftExit = grid.onLeftExit
                                if (leftExit != null) {
                                    grid.prepareExit()
                                    leftExit()
                                }
                            }
                            return true
                        }
                        // Held keys move at most one column per 75 ms
                        if (repeating) {
                            val now = SystemClock.uptimeMillis()
                            if (now - grid.lastRepeatMillis < 75L) return true
                            grid.lastRepeatMillis = now
                        }
                        grid.focusPosition(focusedPosition - 1)
                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (focusedPosition % columns < columns - 1) {
                            val next = focusedPosition + 1
                            if (next < grid.items.size) {
                                if (repeating) {
                                    val now = SystemClock.uptimeMillis()
                                    if (now - grid.lastRepeatMillis < 75L) return true
                                    grid.lastRepeatMillis = now
                                }
                                grid.focusPosition(next)
                            }
                        }
                    }

                    else -> return false
                }
                return true
            }

            2 -> {
                val holder = p1 as Channel
                val programme = p2 as EpgTimelineProgramme
                val callback = p3 as () -> Set<String>
                val menu = target as ChannelMenu
                // Kinds 2 and 3 differ only in the context passed in: the menu's activity here,
                // and the player activity below.
                EpgChannelUtils.showProgrammeDetails(menu.activity, holder, programme, callback)
                return Unit
            }

            3 -> {
                val ch = p1 as Channel
                val prog = p2 as EpgTimelineProgramme
                val action = p3 as () -> Set<String>
                val player = target as PlayerActivity
                EpgChannelUtils.showProgrammeDetails(player, ch, prog, action)
                return Unit
            }

            else -> {
                // Builds a `CallbackLambda` from `target`, the fixed value 4 and `p2`; `p1` and
                // `p3` are ignored.
                return CallbackLambda(target, 4, p2)
            }
        }
    }
}
