package app.settings

import tv.mitalin.iptv.data.PlaylistGroupFilter
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

// mode 0: forwards a chosen index, 1: stores a group setting of a playlist, 2: saves a captured remote key
class SettingsChoiceCallback2 private constructor(
    private val mode: Int,
    private val target: Any,
    private val flag: Boolean,
    private val activity: SettingsHubActivity
) : (Any?) -> Unit {

    /**
     * The overload chosen sets the mode: this one is 0, the key overload 2, the entity overload 1.
     */
    constructor(onSelected: (Int) -> Any?, flag: Boolean, activity: SettingsHubActivity) :
        this(0, onSelected, flag, activity)

    constructor(key: String, activity: SettingsHubActivity, flag: Boolean) :
        this(2, key, flag, activity)

    constructor(flag: Boolean, activity: SettingsHubActivity, entity: PlaylistEntity) :
        this(1, entity, flag, activity)

    override fun invoke(t: Any?) {
        when (mode) {
            0 -> {
                // Mode 0 expects a Number; any other value throws ClassCastException.
                val source = (t as Number).toInt()
                val page = activity.currentPageIndex
                (target as (Int) -> Any?).invoke(source)
                // Goes back only when flag is set and this sub-choice page is still showing: a pick
                // that opened another page (a playlist's group picker) stays there.
                if (flag && activity.currentPage == SettingsTab.SUB_CHOICE && activity.currentPageIndex == page) activity.goBack()
            }
            1 -> {
                val id = t as String
                val entity = target as PlaylistEntity
                // With flag set the group is unblocked; otherwise it is unhidden. The list then
                // opens again without it.
                if (flag) activity.playlistSettings.updateSettings(entity.id) { it.copy(blockedGroupIds = it.blockedGroupIds - id) }
                else activity.playlistSettings.updateHiddenGroups(
                    entity.id,
                    setOf(id),
                    emptySet()
                )
                activity.onSettingsChanged()
                SettingsHubActivity.openGroupVisibility(activity, entity, flag)
            }
            else -> {
                val captured = t as String
                // The key combines both strings, e.g. target "ok" and capture "23" give
                // "rc:ok:23".
                activity.showRemoteKeyMapping("rc:${target as String}:$captured", flag)
            }
        }
    }
}
