/*
 * Packs several settings and channel actions into one no-argument callable, whose untyped fields
 * are cast according to kind when invoked. Kinds 0 and 3 come from their own constructors. The
 * five-argument constructor passes its kind through, so it reaches kinds 1 and 2 and the trailing
 * branch.
 */
package app.home.channels

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.settings.pollDriveAuth
import app.settings.TraktSyncAction
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.DeviceCodeSession
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Each branch casts target, subject and extra to fixed types, so arguments that do not match the
 * kind fail with a ClassCastException at invoke time.
 */
class SettingsActionLambda private constructor(
    val kind: Int,
    val boolFlag: Boolean,
    val target: Any?,
    val subject: Any?,
    val extra: Any?,
) : Function0<Unit> {

    constructor(store: ChannelStateStore, ch: Channel, selected: Boolean, owner: TvHomeActivity) :
        this(0, selected, store, ch, owner)

    constructor(field: EditText, allowEmpty: Boolean, owner: SettingsHubActivity, applyFn: (String) -> Unit) :
        this(3, allowEmpty, field, owner, applyFn)

    constructor(owner: SettingsHubActivity, first: Any, second: Any, flag: Boolean, kind: Int) :
        this(kind, flag, owner, first, second)

    override fun invoke() {
        when (kind) {
            // Writes the opposite of the selected flag, so selected true unblocks the channel,
            // then schedules a home refresh.
            0 -> {
                val ch = subject as Channel
                (target as ChannelStateStore).setBlocked(ch.playlistId, ch.streamId, !boolFlag)
                (extra as TvHomeActivity).scheduleRefresh()
            }
            1 -> {
                val owner = target as SettingsHubActivity
                owner.lifecycleScope.launch {
                    // The poll runs in the owner's lifecycle scope, so it stops when that scope
                    // ends.
                    pollDriveAuth(extra as DriveBackupStore, subject as DeviceCodeSession, owner, boolFlag)
                }
            }
            2 -> {
                val source = extra as RegisteredEpgSource
                SettingsHubActivity.showEpgSourceDetail(
                    target as SettingsHubActivity,
                    source.id,
                    subject as PlaylistEntity,
                    source.name,
                    boolFlag,
                )
            }
            // Blank input, after trimming, is accepted only when allowEmpty is set;
            // pendingCallback is cleared before applyFn runs.
            3 -> {
                val text = (target as EditText).text.toString().trim()
                val owner = subject as SettingsHubActivity
                if (text.isNotEmpty() || boolFlag) {
                    owner.pendingCallback = null
                    (extra as (String) -> Unit).invoke(text)
                } else {
                    Toast.makeText(owner, "A value is required.", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // Any kind outside 0 to 3 shows a toast, then runs the Trakt sync in the
                // activity's lifecycle scope.
                val owner = target as SettingsHubActivity
                Toast.makeText(owner, "Syncing Trakt history\u2026", Toast.LENGTH_SHORT).show()
                owner.lifecycleScope.launch {
                    TraktSyncAction(owner, subject as String, extra as LinearLayout, boolFlag)()
                }
            }
        }
    }
}
