/*
 * Handles D-pad keys for several focusable widgets, where kind chooses how target is cast and what
 * index means. Kinds 5 and 1 treat target as a vertical list of views, and kind 4 moves focus to a
 * view when a given key code arrives. Kind 2 drives an episode adapter, kind 3 a selector adapter,
 * and any other kind a sports rail. Only key-down events are acted on. Returning true consumes the
 * key, so the default focus search does not run for it.
 */
package app.addon.ui

import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.player.EpisodeAdapter
import app.sports.hub.SportsRailView

class KeyNavListener(
    private val index: Int,
    private val target: Any,
    private val kind: Int
) : View.OnKeyListener {

    /**
     * This is the same listener with target given first; the arguments are only reordered.
     */
    constructor(target: Any, index: Int, kind: Int) : this(index, target, kind)

    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        when (kind) {
            5 -> {
                val buttons = target as ArrayList<View>
                if (event.action != KeyEvent.ACTION_DOWN) return false
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    // Up on the first button and down on the last one are consumed without moving,
                    // so focus cannot leave the list.
                    if (index == 0) return true
                    buttons[index - 1].requestFocus()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (index == buttons.size - 1) return true
                    buttons[index + 1].requestFocus()
                    return true
                }
                return false
            }
            4 -> {
                // In this kind, index holds a key code, not a position. Focus moves only on an
                // unmodified key press while the on-screen keyboard is hidden. The result of
                // requestFocus decides whether the key is consumed.
                val bottomOfField = target as View
                // Only D-pad keys or devices that are not alphabetic keyboards move focus
                val real = event.isFromSource(InputDevice.SOURCE_DPAD) ||
                    event.device?.keyboardType != InputDevice.KEYBOARD_TYPE_ALPHABETIC
                // This is true when the root window insets report the input method as visible.
                val hasTyping = ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
                return keyCode == index && event.action == KeyEvent.ACTION_DOWN &&
                    event.hasNoModifiers() && real && !hasTyping && bottomOfField.requestFocus()
            }
            1 -> {
                val views = target as List<*>
                if (event.action != KeyEvent.ACTION_DOWN) return false
                // Leaving upward from the first view or downward from the last is blocked. Left
                // and right are always swallowed, while other up and down moves fall through to
                // the default handling.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && index == 0) return true
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && index == views.lastIndex) return true
                return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
            }
            2 -> {
                val eta = target as EpisodeAdapter
                if (event.action != KeyEvent.ACTION_DOWN) return false
                // Up on the first episode runs videoSelector. Left and right call onEpisodePlay
                // with -1 or 1, and its Boolean result becomes the consumed flag.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && index == 0) {
                    eta.videoSelector.invoke()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return (eta.onEpisodePlay as Function1<Int, Boolean>).invoke(-1)
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return (eta.onEpisodePlay as Function1<Int, Boolean>).invoke(1)
                return false
            }
            3 -> {
                val rz = target as SelectorAdapter
                if (event.action != KeyEvent.ACTION_DOWN) return false
                // Up calls helper and down calls key. Center or enter passes this row's index to
                // source, and all three consume the key.
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    (rz.helper as () -> Any?).invoke()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    (rz.key as () -> Any?).invoke()
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    (rz.source as (Any?) -> Any?).invoke(index)
                    return true
                }
                return false
            }
            else -> {
                val rail = target as SportsRailView
                if (event.action != KeyEvent.ACTION_DOWN) return false
                // At either end of the rail, the matching leave callback runs instead of moving.
                // The key is consumed even when that callback is null.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (index == 0) { rail.onLeaveLeft?.invoke(); return true }
                    rail.selectIndex(index - 1, true)
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (index == rail.options.lastIndex) { rail.onLeaveRight?.invoke(); return true }
                    rail.selectIndex(index + 1, true)
                    return true
                }
                return false
            }
        }
    }
}
