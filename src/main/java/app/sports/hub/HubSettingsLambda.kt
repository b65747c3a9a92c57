/*
 * Implements the sports hub's argument-less callbacks, with [mode] choosing the behaviour. These
 * callbacks build panels and sections, toggle the hub, reload the feed and answer status queries.
 * Mode 9 returns a profile-and-provider key string. Mode 12 returns whether scores should show.
 * The fallback mode returns whether the device is a TV. The other modes return Unit.
 */
package app.sports.hub

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.widget.CheckBox
import app.listeners.CheckToggleListener
import app.tracking.DispatchLambda
import java.util.Locale
import java.util.TimeZone
import tv.mitalin.iptv.data.sports.SportsZoneLabels
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import kotlin.jvm.internal.Lambda

// Argument-less callbacks of the sports hub; [mode] selects which one runs.
class HubSettingsLambda(
    private val activity: SportsHubActivity,
    private val mode: Int,
) : Lambda<Any?>(0), Function0<Any?> {

    override fun invoke() = when (mode) {
        0 -> Unit.also {
            // Region zones only, sorted, with UTC first
            val zones = listOf("UTC") + TimeZone.getAvailableIDs()
                .filter { it.contains('/') && !it.startsWith("Etc/") }
                .sorted()
            val current = activity.getPreferences().timeZone
            // The suffixes are "Automatic" followed by one label per entry of [zones], in the same
            // order. [zones] itself goes to DispatchLambda, so both lists must stay aligned.
            activity.addFilteredSection(
                prefix = "Time zone · ${SportsZoneLabels.label(current)}",
                suffixes = listOf("Automatic (${SportsZoneLabels.label(TimeZone.getDefault())})") + zones.map { SportsZoneLabels.label(TimeZone.getTimeZone(it)) },
                callback = DispatchLambda(activity, 26, zones),
            )
        }

        1 -> Unit.also {
            activity.dismissDialogs()
            activity.loadFeed(true)
        }

        2 -> Unit.also {
            // Stores "enabled" as the opposite of isSportsHubEnabled(). It then closes the dialog
            // and rebuilds the settings panel so the new value shows.
            activity.prefs.edit().putBoolean("enabled", !activity.isSportsHubEnabled()).apply()
            activity.dialog?.dismiss()
            activity.refreshState()
            activity.buildSettingsPanel()
        }

        3 -> Unit.also {
            activity.buildSearchPane(false)
        }

        4 -> Unit.also {
            activity.buildHeader()
        }

        5 -> Unit.also {
            val group = activity.createPanelLayout()
            val header = activity.createLabel("Sports shown", -1, 22f)
            header.typeface = Typeface.DEFAULT_BOLD
            group.addView(header)
            val hint = activity.createLabel("Hold OK on a sport to pin it first.", activity.secondaryTextColor, 12.5f)
            hint.setPadding(0, activity.dp(4), 0, activity.dp(10))
            group.addView(hint)
            // Adds one checkbox per sport, checked unless the sport is in hiddenSports. Toggling
            // goes to CheckToggleListener mode 2 and long-press goes to SportLongClickListener,
            // matching the hint above.
            for (sport in activity.getSportNames()) {
                val box = CheckBox(activity)
                // Names are lowercased with Locale.ROOT and trimmed before matching, so " Soccer"
                // gets the football icon. Unmatched names get the trophy.
                val icon = when (sport.lowercase(Locale.ROOT).trim()) {
                    "soccer", "football" -> "⚽"
                    "basketball" -> "🏀"
                    "tennis" -> "🎾"
                    "mma", "fighting", "boxing" -> "🥊"
                    "motorsport", "racing", "formula 1" -> "🏎"
                    "ice hockey", "hockey" -> "🏒"
                    "rugby", "rugby union", "rugby league", "australian football" -> "🏉"
                    "american football" -> "🏈"
                    "baseball" -> "⚾"
                    "cricket" -> "🏏"
                    "golf" -> "⛳"
                    "cycling" -> "🚴"
                    "darts" -> "🎯"
                    else -> "🏆"
                }
                box.text = "$icon  $sport"
                // -1 is the ARGB value 0xFFFFFFFF, opaque white.
                box.setTextColor(-1)
                box.isChecked = sport !in activity.getPreferences().hiddenSports()
                box.setOnCheckedChangeListener(CheckToggleListener(activity, 2, sport))
                box.setOnLongClickListener(SportLongClickListener(activity, sport, 1))
                group.addView(box)
            }
            activity.showPanel(group)
        }

        6 -> Unit.also {
            activity.dismissDialogs()
            activity.buildQuickSportsPanel(null)
        }

        7 -> Unit.also {
            activity.showFollowDialog("Teams")
        }

        8 -> Unit.also {
            activity.binding?.invoke()
        }

        9 -> {
            // Falls back to "Default" when the key is missing or getString yields null.
            val profile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            "$profile|${activity.sportsProvider.javaClass.name}"
        }

        10 -> Unit.also {
            activity.dismissDialogs()
            activity.buildHeader()
        }

        11 -> Unit.also {
            activity.checkAvailable()
        }

        12 -> {
            (activity.isSportsHubFeatureEnabled() && !activity.getPreferences().hideScores)
        }

        else -> {
            // Without a UiModeManager only the first check fails. The leanback and television
            // feature checks still decide the result.
            val uiMode = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val pm = activity.packageManager
            uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        }
    }
}
