/*
 * Applies a boolean switch to the AddonPlaybackStore and tells the activity that settings changed.
 * caseIndex picks which store property invoke writes: three subtitle flags, or auto-play of the
 * next episode.
 */
package app.settings

import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SubtitleSettingCallback(
    private val caseIndex: Int,
    private val store: AddonPlaybackStore,
    private val activity: SettingsHubActivity,
) : Function1<Boolean, Unit> {

    /**
     * Each branch writes its property before calling onSettingsChanged. The else branch covers
     * caseIndex 3 and any larger value.
     */
    override fun invoke(enabled: Boolean) {
        when (caseIndex) {
            0 -> {
                store.subtitleBold = enabled
                activity.onSettingsChanged()
            }

            1 -> {
                store.subtitleOutlineEnabled = enabled
                activity.onSettingsChanged()
            }

            2 -> {
                store.useEmbeddedSubtitleStyles = enabled
                activity.onSettingsChanged()
            }

            else -> {
                store.streamAutoPlayNextEpisodeEnabled = enabled
                activity.onSettingsChanged()
            }
        }
    }
}
