/*
 * Builds the stream filter, sort and result-count rows on the addon settings screen and writes the
 * chosen values back into the activity's store. Kinds 0, 3 and any kind above 4 build rows and
 * receive the container LinearLayout. Kinds 1, 2 and 4 are the change handlers those rows are
 * given, and receive a Boolean or the chosen option's String value. Instances nest: kind 3 creates
 * kinds 1 and 2 as its toggle callbacks, and the results row creates kind 4.
 */
package app.addon.ui

import android.widget.LinearLayout
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

/**
 * Builds the stream filter/sort rows of the addon settings screen and handles their changes;
 * [kind] selects which row set or setting this instance handles.
 */
class AddonSettingsLambda(
    val activity: AddonSettingsActivity,
    val kind: Int,
) : (Any?) -> Unit {
    /**
     * How value is cast depends on kind, so passing the wrong type for a kind throws
     * ClassCastException.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // Kind 0 wires its toggles with inline lambdas that set the store fields directly,
                // whereas kind 3 passes nested instances of this class.
                activity.addToggleRow(value as LinearLayout,
                    "st:filter_dv",
                    "Hide Dolby Vision Streams",
                    "Optional filter. Compatibility depends on the display, device and Dolby Vision profile.",
                    activity.store.filterDolbyVision,
                    { activity.store.filterDolbyVision = it },
                )
                activity.addToggleRow(value,
                    "st:filter_torrents",
                    "Hide Torrent-only Streams",
                    "Torrent-only streams need a debrid service.",
                    activity.store.filterTorrentOnly,
                    { activity.store.filterTorrentOnly = it },
                )
            }

            // Kinds 1 and 2 are the toggle callbacks built by kind 3, so value must be a Boolean
            // here.
            1 -> activity.store.sortByQuality = value as Boolean
            2 -> activity.store.sortBySeeders = value as Boolean
            3 -> {
                activity.addToggleRow(value as LinearLayout,
                    "st:sort_quality",
                    "Sort by Quality",
                    "Order streams so 4K sits above 1080p and lower.",
                    activity.store.sortByQuality,
                    AddonSettingsLambda(
                        activity,
                        1,
                    ),
                )
                activity.addToggleRow(value,
                    "st:sort_seeds",
                    "Sort by Seeders",
                    "Order torrent streams by the number of seeders.",
                    activity.store.sortBySeeders,
                    AddonSettingsLambda(
                        activity,
                        2,
                    ),
                )
            }

            4 -> {
                // Option values are numeric strings, so "20" stores 20 and "0" stores 0, which the
                // row shows as Unlimited; a non-numeric string would throw NumberFormatException.
                activity.store.maxStreamResults = (value as String).toInt()
            }

            else -> {
                val current = activity.store.maxStreamResults
                // Any value at or below zero reads as Unlimited, so a stored -1 shows the same
                // label as 0.
                val currentLabel = if (current <= 0) "Unlimited" else current.toString()

                // The options are Unlimited with value "0", followed by 5, 10, 20 and 50, each
                // with a label equal to its value; changes go to a kind 4 instance.
                activity.addChoiceRow(value as LinearLayout,
                    "st:max_results",
                    "Maximum Streams",
                    null,
                    currentLabel,
                    listOf(
                        Pair("Unlimited", "0"),
                    ) + listOf(5, 10, 20, 50).map { Pair(it.toString(), it.toString()) },
                    AddonSettingsLambda(
                        activity,
                        4,
                    ),
                )
            }
        }
    }

}
