/*
 * Routes a click in the audio menu by its position. Positions below the option count pick a track,
 * and the two positions just past it open pickers for audio boost and audio delay. Both pickers go
 * through the activity's loadSubtitleUrls, which gets a title, a label array, a preselected index
 * and a callback that stores the value at the chosen index. Labels and values must therefore stay
 * in the same order.
 */
package app.player

import app.kotlin.AppHelpers
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.util.VolumeAudioProcessor
import kotlin.jvm.internal.Lambda

// The two entries after the track options open the audio boost and audio delay menus.
class AudioMenuClickHandler(
    val options: List<*>,
    val activity: AddonPlayerActivity
) : Lambda<Unit>(1), (Int) -> Unit {
    override fun invoke(value: Int) {
        // The first position after the track options opens the boost picker, with one label per
        // preset level in preset order.
        if (value == options.size) {
            val host = activity
            val speeds = AddonPlayerActivity.playbackSpeeds
            val levels = VolumeAudioProcessor.presetLevels
            val list = ArrayList<String>(levels.size)
            val iterator = levels.iterator()
            while (iterator.hasNext()) {
                val level = iterator.next()
                val presets = VolumeAudioProcessor.presetLevels
                var label = AppHelpers.formatGainLabel(level)
                // Only positive levels are marked, and only while audio passthrough is on when the
                // menu is built, since the label is computed once per opening.
                if (level > 0) {
                    val settingsStore: PlaybackSettingsStore = host.settings
                    if (settingsStore.isAudioPassthrough()) {
                        label = label + " (PCM only)"
                    }
                }
                list.add(label)
            }
            val labels = list.toTypedArray()
            val settingsStore: PlaybackSettingsStore = host.settings
            // A stored boost that is not one of the presets gives -1, so the picker falls back to
            // the first entry.
            val indexOf = levels.indexOf(settingsStore.getAudioBoostDb())
            host.loadSubtitleUrls("Audio boost", labels, if (indexOf >= 0) indexOf else 0) { index -> settingsStore.setAudioBoostDb(levels[index]) }
            return
        }
        if (value == options.size + 1) {
            val host = activity
            val speeds = AddonPlayerActivity.playbackSpeeds
            // Offsets from -500 to 500 in steps of 25 give 41 entries, with 0 at index 20.
            val list = (IntProgression.fromClosedRange(-500, 500, 1) step 25).toList()
            val offsetLabels = ArrayList<String>(list.size)
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                offsetLabels.add(AddonPlayerActivity.formatSyncOffset(iterator.next()))
            }
            val labels = offsetLabels.toTypedArray()
            // A current delay that is off the 25 step grid, such as 130, is not found, so the
            // picker starts on the zero offset at index 20 instead.
            val indexOf = list.indexOf(host.audioDelayMs)
            host.loadSubtitleUrls(
                "Audio Delay / Offset",
                labels,
                if (indexOf < 0) list.indexOf(0) else indexOf,
            ) { index -> host.audioDelayMs = list[index] }
            return
        }
        val host = activity
        val speeds = AddonPlayerActivity.playbackSpeeds
        // Any other position selects the track of type 1 at that index, then the player controls
        // are scheduled to hide.
        host.selectTrackByType(1, value)
        AddonPlayerActivity.scheduleControlsHide(activity)
    }
}
