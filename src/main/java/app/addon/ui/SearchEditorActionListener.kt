/*
 * Handles the keyboard action key for several screens, branching on an integer type fixed at
 * construction and casting the target to that screen's class. A target of the wrong class throws a
 * class cast exception when an action arrives. Each branch returns true only for actions it
 * handled, so other actions get default handling. Type 0 serves add-on search, 1 the EPG guide, 2
 * moving focus to a field, 3 general search, and any other value VOD search.
 */
package app.addon.ui

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity

/** Parameterized [TextView.OnEditorActionListener] shared across several screens.
 *  [type] selects which screen's handling applies to the [target]. */
class SearchEditorActionListener(
    private val target: KeyEvent.Callback,
    private val type: Int
) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return when (type) {
            0 -> {
                val activity = target as AddonSearchActivity
                // Search or done hides the keyboard, then focuses the discover type selector when
                // discover is visible, or otherwise scrolls the results to the top.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.hideKeyboard()
                    if (activity.discoverContainer.visibility == View.VISIBLE) {
                        activity.discoverController?.requestTypeFocus()
                    } else {
                        activity.scrollResultsToTop()
                    }
                    true
                } else false
            }
            1 -> {
                val activity = target as EpgGuideActivity
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The keyboard is hidden using the edited view's window token, and the view
                    // loses focus; no search starts here.
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                    view.clearFocus()
                    true
                } else false
            }
            2 -> {
                // Here the target is the next field, not an activity. The next action, or Enter on
                // key-down, moves focus to it; Enter key-up returns false.
                val editText = target as EditText
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                    (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                ) {
                    editText.requestFocus()
                    true
                } else false
            }
            3 -> {
                val activity = target as SearchActivity
                // Besides search, go and done, this accepts Enter or numpad Enter on key-down from
                // a hardware keyboard.
                val shouldSearch = actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.action == KeyEvent.ACTION_DOWN &&
                        (event.keyCode == KeyEvent.KEYCODE_ENTER || event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
                if (shouldSearch) {
                    val query = activity.searchInput.text?.toString().orEmpty()
                    // A queued search callback is removed before searching right away, so it
                    // cannot run again after this one. Empty input gives an empty query.
                    activity.pendingSearch?.let { activity.mainHandler.removeCallbacks(it) }
                    activity.getSystemService(InputMethodManager::class.java)
                        ?.hideSoftInputFromWindow(activity.searchInput.windowToken, 0)
                    activity.saveSearchHistory(query)
                    activity.performSearch(query)
                    true
                } else false
            }
            else -> {
                val activity = target as VodSearchActivity
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    activity.hideKeyboard()
                    // If leanback focus cannot be placed, the screen falls back to its back
                    // handling.
                    if (!activity.requestLeanbackFocus()) {
                        activity.handleBack()
                    }
                    true
                } else false
            }
        }
    }
}
