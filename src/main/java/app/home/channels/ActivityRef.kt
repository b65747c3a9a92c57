package app.home.channels

import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * The home screen's "Group options" for one group (LineupDialogBuilder), as its sheets and dialogs
 * hold it: the group it concerns, and invoking it redraws the home rows after a group setting
 * changed. The sheets call that under the names below; each one runs [invoke].
 */
interface ActivityRef : () -> Unit {
    val activity: TvHomeActivity
    val playlistId: Long
    val sourceKey: String
    val groupName: String
    val category: Category

    fun refresh() = invoke()

    fun reset() = invoke()

    fun reload() = invoke()

    fun dismiss() = invoke()

    fun release() = invoke()

    fun refreshChannelsAfterLeavingSettings() = invoke()
}
