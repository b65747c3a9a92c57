/*
 * Runs one of two group edits when invoked, chosen by kind. Kind 0 clears the group's custom name
 * and needs source to be the home activity. Any other kind reads a UTC offset from source, which
 * must then be an EditText, and saves it into the group's settings. Each successful path refreshes
 * screen and then steps back through navState and parentState to the previous page.
 */
package app.settings

import android.view.KeyEvent
import android.widget.EditText
import android.widget.FrameLayout
import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class ChannelNamer(
    private val kind: Int,
    private val source: KeyEvent.Callback,
    private val store: GroupSettingsStore,
    private val groupRef: GroupRef,
    private val screen: ActivityRef,
    private val navState: ArrayDeque<Int>,
    private val currentPage: Ref.ObjectRef<() -> Any?>,
    private val parentState: ArrayDeque<Int>,
    private val compactLayout: Boolean,
    private val container: FrameLayout,
) : () -> Unit {
    override fun invoke() {
        // 0: clear the group's custom name; otherwise apply the entered time offset.
        when (kind) {
            0 -> {
                val group = groupRef
                // Passing null removes the custom name; the change is then saved for the account
                // through the activity's application context.
                store.setRenamedName(group.playlistId, group.groupId, null)
                AccountSyncManager.saveAccountChange((source as TvHomeActivity).applicationContext)
                screen.refresh()
                SettingsViewFactory.navigateBack(navState, parentState, container, currentPage, compactLayout)
            }
            else -> {
                val input = source as EditText
                val offset = IptvSettings.parseUtcOffsetMinutes(input.text.toString())
                // Unparsable input only marks the field with an error, so the page stays open for
                // correction.
                if (offset == null) {
                    input.error = "Enter h:mm between -24:00 and 24:00."
                } else {
                    val group = groupRef
                    // getSettings takes the group id first while saveSettings takes the playlist
                    // id first. copy keeps every other stored setting and replaces only the
                    // offset.
                    store.saveSettings(group.playlistId, group.groupId, store.getSettings(group.groupId, group.playlistId).copy(epgOffsetMinutes = offset))
                    screen.refresh()
                    SettingsViewFactory.navigateBack(navState, parentState, container, currentPage, compactLayout)
                }
            }
        }
    }
}
