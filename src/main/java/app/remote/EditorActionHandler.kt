/*
 * Routes IME editor actions by the kind fixed at construction. Kind 0 sends the field's text to
 * the TV in a coroutine, kind 1 submits login credentials on Done or Enter, and any other kind
 * hides the keyboard on Search and focuses the first list row. The target and activity are cast
 * per kind when the action fires, so the arguments must match the kind.
 */
package app.remote

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Handles IME editor actions for the TV address field, the login form and the settings search.
 */
class EditorActionHandler : TextView.OnEditorActionListener {
    /**
     * The first constructor sets 0; the second copies targetState, and its View target is then
     * cast to Button for 1 and to RecyclerView for any other value.
     */
    private val kind: Int
    private val target:Any
    private val searchField: EditText
    private val activity: AppCompatActivity

    constructor(searchField: EditText, activity: AppCompatActivity, client: DiscoveryManager) {
        this.searchField = searchField;
        this.activity = activity;
        this.target = client;
        this.kind = 0;
    }

    constructor(activityType:AppCompatActivity, searchField: EditText, target:View, targetState: Int) {
        this.searchField = searchField;
        this.activity = activityType;
        this.target = target;
        this.kind = targetState;
    }

    override fun onEditorAction(
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {

        when (kind) {

            0 -> {

                val manager = target as DiscoveryManager

                val query = searchField.text?.toString().orEmpty()

                // Every action id is consumed and starts a separate send, so repeated actions send
                // repeated commands; the launch is cancelled along with the activity's lifecycle.
                activity.lifecycleScope.launch {
                    SubmitCommandCoroutine(
                        controller = manager,
                        payload = query
                    ).run()
                }

                return true

            }

            1 -> {

                val searchActivity = activity as LoginActivity
                when {

                    // Matches the IME Done action or a hardware Enter key-down; the key-up of the
                    // same press falls through and returns false.
                    actionId == EditorInfo.IME_ACTION_DONE ||

                            (event != null &&
                                    event.keyCode == KeyEvent.KEYCODE_ENTER &&

                                    event.action == KeyEvent.ACTION_DOWN) -> {

                        searchActivity.hideKeyboard(searchField)

                        val button = target as Button
                        button.requestFocus()

                        searchActivity.submitCredentials()

                        return true
                    }
                }
            }

            else -> {

                val searchActivity = activity as SettingsHubActivity
                val custom = target as androidx.recyclerview.widget.RecyclerView

                return when (actionId) {

                    EditorInfo.IME_ACTION_SEARCH -> {

                        val imm = searchActivity

                            .getSystemService(Context.INPUT_METHOD_SERVICE)
                            as InputMethodManager

                        imm.hideSoftInputFromWindow(
                            searchField.windowToken,
                            0
                        )

                        // getChildAt(0) is the first attached child and is null on an empty list;
                        // then nothing gains focus, but the action still counts as handled.
                        custom.getChildAt(0)?.requestFocus()

                        true
                    }

                    else -> false
                }

            }
        }

        // Reached only by kind 1 when the action was neither Done nor an Enter key-down.
        return false
    }

}
