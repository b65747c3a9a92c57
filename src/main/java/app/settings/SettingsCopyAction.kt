package app.settings

import tv.mitalin.iptv.data.GroupSettingsManager.GroupSettings
import tv.mitalin.iptv.data.PlaylistSettingsManager.PlaylistSettings
import tv.mitalin.iptv.data.tracking.SimklDeviceAuth.Grant

/**
 * Pure `copy(...)` of a [Grant], [GroupSettings] or [PlaylistSettings] that sets one flag to
 * [list]; [primaryAction] selects the type and the flag.
 */
internal class SettingsCopyAction(
    private val list: Boolean,
    private val primaryAction: Int,
) : Function1<Any, Any> {

    /**
     * The argument must be the type that primaryAction selects, or the cast throws
     * ClassCastException. Actions 0–2 take Grant, 3–4 GroupSettings, and 5 and above
     * PlaylistSettings.
     */
    override fun invoke(grant: Any): Any {
        val value = list
        when(primaryAction) {
            0 -> return (grant as Grant).copy(syncWatchedToTrakt = value)
            1 -> return (grant as Grant).copy(syncWatchedToSimkl = value)
            2 -> return (grant as Grant).copy(syncWatchedAcrossDevices = value)

            3 -> return (grant as GroupSettings).copy(updateExistingOnLaunch = value)
            4 -> return (grant as GroupSettings).copy(alwaysCreateAsNew = value)
            // Returns the same instance when the value is unchanged, so includeOverridden is set
            // only on a real change. The enabled branch below sets overrideEnabled every time.
            5 -> return if ((grant as PlaylistSettings).includeLive != value) {
                grant.copy(
                    includeLive = value,
                    includeOverridden = true,
                )
            } else grant
            6 -> return if ((grant as PlaylistSettings).includeVod != value) {
                grant.copy(
                    includeVod = value,
                    includeOverridden = true,
                )
            } else grant
            else -> return (grant as PlaylistSettings).copy(
                enabled = value,
                overrideEnabled = true, // user toggling master switch in the UI — always an override
            )
        }
    }
}
