/*
 * Turns a click into a call to ChannelOrganiserActivity.createCustomGroup with the name field,
 * overrides, starting stream ids, activity, dialog and callback held since construction. The two
 * public constructors take the same values in different orders and differ only in the mode they
 * fix, which decides the call's last argument.
 */
package app.organiser

import android.view.View
import android.widget.EditText
import app.ui.OptionsDialog
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

class OrganiserClickListener private constructor(
    private val mode: Int,
    private val nameInput: EditText?,
    private val overrides: PlaylistOverrides,
    private val initialStreamIds: List<Int>,
    private val activity: ChannelOrganiserActivity,
    private val optionsDialog: OptionsDialog?,
    private val dispatchLambda: ((String) -> Any?)?,
) : View.OnClickListener {

    /**
     * Fixes mode 1, so every click passes false as the last argument.
     */
    constructor(
        nameInput: EditText?,
        overrides: PlaylistOverrides,
        initialStreamIds: List<Int>,
        activity: ChannelOrganiserActivity,
        optionsDialog: OptionsDialog?,
        dispatchLambda: ((String) -> Any?)?,
    ) : this(1, nameInput, overrides, initialStreamIds, activity, optionsDialog, dispatchLambda)

    /**
     * Fixes mode 0: the last argument is true only when no stream ids were given and the callback
     * is null.
     */
    constructor(
        initialStreamIds: List<Int>,
        dispatchLambda: ((String) -> Any?)?,
        nameInput: EditText?,
        overrides: PlaylistOverrides,
        activity: ChannelOrganiserActivity,
        optionsDialog: OptionsDialog?,
    ) : this(0, nameInput, overrides, initialStreamIds, activity, optionsDialog, dispatchLambda)

    override fun onClick(v: View) {
        // Any mode other than 0 takes the else branch; the public constructors only ever set 0 or
        // 1.
        when (mode) {
            0 -> {
                ChannelOrganiserActivity.createCustomGroup(
                    nameInput,
                    overrides,
                    initialStreamIds,
                    activity,
                    optionsDialog,
                    dispatchLambda,
                    initialStreamIds.isEmpty() && dispatchLambda == null
                )
            }

            else -> {
                ChannelOrganiserActivity.createCustomGroup(
                    nameInput,
                    overrides,
                    initialStreamIds,
                    activity,
                    optionsDialog,
                    dispatchLambda,
                    false
                )
            }
        }
    }
}
