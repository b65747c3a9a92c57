/*
 * Runs one of fourteen settings-page actions or an EPG focus action, chosen by caseIndex and
 * shaped by the enabled flag. Cases 0 to 13 each open or build one SettingsHubActivity page or
 * section, named by a fixed key string. Each of them either passes enabled along or uses it to
 * choose between two pages. Any other caseIndex scrolls and focuses a row of the EPG guide list. A
 * single instance always runs the same action, since caseIndex, target and enabled are fixed at
 * construction.
 */
package app.settings

import app.host.HostActivity
import app.epg2.EpgGuideRunnable
import androidx.recyclerview.widget.LinearLayoutManager
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

// One class for several settings and EPG actions; caseIndex picks the action that runs.
class SettingsHubActionLambda(
    val caseIndex: Int,
    val target: HostActivity,
    val enabled: Boolean
) : Lambda<Any>(0), () -> Any {

    /**
     * Argument order for settings callers is activity, enabled, then caseIndex; the activity is
     * stored as target.
     */
    constructor(activity: SettingsHubActivity, enabled: Boolean, caseIndex: Int) : this(caseIndex, target = activity, enabled = enabled)

    /**
     * Cases 0 to 13 cast target to SettingsHubActivity, and any other caseIndex casts it to
     * EpgGuideActivity. A target of the other type throws ClassCastException. Every branch returns
     * Unit.
     */
    override fun invoke(): Any {
        val unit = Unit
        val enabled = this.enabled
        val target = this.target
        when (caseIndex) {
            0 -> {
                val activity = target as SettingsHubActivity
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                // enabled chooses between two pages here: the backup section with the export key,
                // or the general page with the drive key.
                if (enabled) {
                    activity.buildBackupSection("bk:export_drive")
                } else {
                    activity.showGeneralPage("general:drive")
                }
                    return unit
            }
            1 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).showGoogleDrivePage("gdrive:client_id", enabled)
                    return unit
            }
            2 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).showGoogleDrivePage("gdrive:device_flow", enabled)
                    return unit
            }
            // Cases 2, 3 and 4 make the same call with the same key, so any of them opens the
            // device-flow page.
            3 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).showGoogleDrivePage("gdrive:device_flow", enabled)
                    return unit
            }
            4 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).showGoogleDrivePage("gdrive:device_flow", enabled)
                    return unit
            }
            5 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).showGoogleDrivePage("gdrive:token", enabled)
                    return unit
            }
            6 -> {
                // Cases 6 and 8 to 13 differ only in the key passed to buildTrackingSection;
                // enabled goes through unchanged.
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).buildTrackingSection("track:simkl:pair", enabled)
                    return unit
            }
            7 -> {
                val activity = target as SettingsHubActivity
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                // As in case 0, enabled chooses the page: other settings when true, add-on
                // settings when false, both with a tracking key.
                if (enabled) {
                    activity.showOtherSettings("other:tracking")
                } else {
                    activity.showAddonSettings("addons:tracking")
                }
                    return unit
            }
            8 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).buildTrackingSection("track:trakt:connect", enabled)
                    return unit
            }
            9 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).buildTrackingSection("track:simkl:client", enabled)
                    return unit
            }
            10 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).buildTrackingSection("track:simkl:token", enabled)
                    return unit
            }
            11 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).buildTrackingSection("track:mdb:key", enabled)
                    return unit
            }
            12 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).buildTrackingSection("track:trakt:client", enabled)
                    return unit
            }
            13 -> {
                val defaultRequestCode = SettingsHubActivity.DEFAULT_REQUEST_CODE
                (target as SettingsHubActivity).buildTrackingSection("track:trakt:token", enabled)
                    return unit
            }
            else -> {
                // Reached for caseIndex 14 and above, and for negative values too, because when
                // falls to else for any unmatched number.
                val activity = target as EpgGuideActivity
                var index = 0
                if (enabled) {
                    // This scroll is only a request, since the list lays out later. On this path
                    // index stays 0 without any position being read.
                    activity.recyclerEpgRows.scrollToPosition(0)
                }
                // The runnable is posted to the list's queue, so it runs after this method returns
                // and after focusRowAt below.
                activity.recyclerEpgRows.post(EpgGuideRunnable(activity, 2))
                // When enabled, focus always goes to row 0. Otherwise it goes to the first
                // position findFirstVisibleItemPosition() reports.
                if (!enabled) {
                    val layoutManager = activity.recyclerEpgRows.layoutManager
                    // A layout manager of another type, or none at all, leaves index at 0.
                    val manager = layoutManager as? LinearLayoutManager
                    if (manager != null) {
                        // NO_POSITION (-1) comes back when no row is visible, and the check then
                        // keeps index at 0. For example, rows 5 to 9 on screen give 5.
                        val first = manager.findFirstVisibleItemPosition()
                        if (first >= 0) {
                            index = first
                        }
                    }
                }
                EpgGuideActivity.focusRowAt(activity, index)
                    return unit
            }
        }
    }

}
