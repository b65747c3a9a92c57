/*
 * Applies the name typed for a group. It stores the trimmed text, or null when the text is blank,
 * under the group's playlist and group ids. It then saves the account change, refreshes the holder
 * and steps back in the settings navigation.
 */
package app.settings

import android.widget.EditText
import android.widget.FrameLayout
import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class ApplyInputLambda(
    private val input: EditText,
    private val repository: GroupSettingsStore,
    private val account: GroupRef,
    private val activity: TvHomeActivity,
    private val refresher: ActivityRef,
    private val stateFirst: ArrayDeque<Int>,
    private val counter: Ref.ObjectRef<() -> Any?>,
    private val stateSecond: ArrayDeque<Int>,
    private val flag: Boolean,
    private val container: FrameLayout,
) : () -> Unit {
    override fun invoke() {
        // A blank entry clears the custom name.
        val next = input.text.toString().trim().takeUnless { it.isBlank() }
        // A null value removes the custom name rather than storing an empty one.
        repository.setRenamedName(account.playlistId, account.groupId, next)
        AccountSyncManager.saveAccountChange(activity.applicationContext)
        refresher.refresh()
        // Navigation runs last, after the name is stored and the screen refreshed.
        SettingsViewFactory.navigateBack(stateFirst, stateSecond, container, counter, flag)
    }
}
