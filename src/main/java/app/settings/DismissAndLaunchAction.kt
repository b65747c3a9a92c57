/*
 * Guards a dialog action so that it runs once, then dismisses the dialog and starts loadPlaylists
 * in the given scope with the captured stores and callbacks.
 */
package app.settings

import android.app.Activity
import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class DismissAndLaunchAction(
    private val guard: Ref.BooleanRef,
    private val dialog: ResponsiveDialog,
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val session: PlaylistSettingsStore,
    private val onDone: GroupRef,
    private val listener: ActivityRef,
    private val home: TvHomeActivity,
    private val repository: GroupSettingsStore
) : () -> Unit {

    override fun invoke() {
        // The check and set happen together on the click thread, so a second tap returns before
        // dismissing or launching again.
        if (guard.element) return
        guard.element = true
        dialog.dismiss()
        scope.launch {
            loadPlaylists(activity, session, onDone, listener, home, repository)
        }
    }
}
