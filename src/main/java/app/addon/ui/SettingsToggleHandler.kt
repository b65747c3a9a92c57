/*
 * Fills and updates playback settings screens: one function type whose caseIndex decides whether
 * the incoming value is a LinearLayout to fill with rows or a new value to write into
 * activity.playback. The section builders (2, 8 and 20) call the activity's addToggleRow and
 * addChoiceRow. Each row gets a callback: another SettingsToggleHandler with a setter index, an
 * inline lambda, or a SettingsChangeHandler. So one instance builds a section, and the instances
 * it creates later write that section's user changes back. Every branch casts value unchecked, so
 * a caller must pass the type its index expects or the cast throws.
 */
package app.addon.ui

import android.widget.LinearLayout
import app.kotlin.AppHelpers
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.util.VolumeAudioProcessor

// Each caseIndex is either one settings callback or the builder of one settings section.
class SettingsToggleHandler(
    private val activity: AddonSettingsActivity,
    private val caseIndex: Int
) : Lambda<Unit>(1), Function1<Any?, Unit> {
    /**
     * The expected value type depends on caseIndex: Boolean for toggle setters, String for choice
     * setters, Number for sizes and offsets, and LinearLayout for section builders. Any index not
     * listed, including negative ones and those above 28, falls through to the final else branch.
     */
    override fun invoke(value: Any?) {
        when (caseIndex) {
            // Cases 0 and 1 are the row callbacks that section 2 creates for its outro and credits
            // rows below.
            0 -> activity.playback.autoSkipOutro = value as Boolean
            1 -> activity.playback.autoSkipMovieCredits = value as Boolean
            // Builds the skip-segment section. The first three rows use inline lambdas that do the
            // same kind of write as a setter case.
            2 -> {
                val group = value as LinearLayout
                activity.addToggleRow(group, "pb:skip_intro", "Skip Intro", "Use introdb.app to detect intros and recaps.", activity.playback.skipIntroEnabled) { activity.playback.skipIntroEnabled = it as Boolean }
                activity.addToggleRow(group, "pb:auto_intro", "Intro / Opening", "Skip intros and anime openings automatically.", activity.playback.autoSkipIntro) { activity.playback.autoSkipIntro = it as Boolean }
                activity.addToggleRow(group, "pb:auto_recap", "Recap", "Skip recap segments automatically.", activity.playback.autoSkipRecap) { activity.playback.autoSkipRecap = it as Boolean }
                // Passing SettingsToggleHandler(activity, 0) has the same effect as a lambda
                // setting autoSkipOutro, because case 0 does exactly that.
                activity.addToggleRow(group, "pb:auto_outro", "Outro / Ending", "Skip outros and anime endings automatically.", activity.playback.autoSkipOutro, SettingsToggleHandler(activity, 0))
                activity.addToggleRow(group, "pb:auto_credits", "End Credits", "Skip movie credits automatically, keeping post-credits scenes.", activity.playback.autoSkipMovieCredits, SettingsToggleHandler(activity, 1))
            }

            // Cases 3 to 7 are the callbacks for the five overlay rows that section 8 builds
            // below, in the same order.
            3 -> activity.playback.loadingOverlayEnabled = value as Boolean
            4 -> activity.playback.showPlayerLoadingStatus = value as Boolean
            5 -> activity.playback.pauseOverlayEnabled = value as Boolean
            6 -> activity.playback.osdClockEnabled = value as Boolean
            7 -> activity.playback.parentalGuideEnabled = value as Boolean
            // Builds the overlay section. Every row routes its change through a setter case of
            // this class rather than through a lambda.
            8 -> {
                val group = value as LinearLayout
                activity.addToggleRow(group, "pb:loading", "Loading Overlay", "Show loading screen until first video frame appears.", activity.playback.loadingOverlayEnabled, SettingsToggleHandler(activity, 3))
                activity.addToggleRow(group, "pb:loading_status", "Show loading status", "Display step-by-step progress while the player is initializing.", activity.playback.showPlayerLoadingStatus, SettingsToggleHandler(activity, 4))
                activity.addToggleRow(group, "pb:pause", "Pause Overlay", "Show details overlay after 5 seconds while paused.", activity.playback.pauseOverlayEnabled, SettingsToggleHandler(activity, 5))
                activity.addToggleRow(group, "pb:clock", "OSD Clock", "Show current time and end time while controls are visible.", activity.playback.osdClockEnabled, SettingsToggleHandler(activity, 6))
                activity.addToggleRow(group, "pb:parental", "Content Warnings", "Show parental guidance overlay when playback starts.", activity.playback.parentalGuideEnabled, SettingsToggleHandler(activity, 7))
            }

            // Cases 9 to 19 write audio settings. Section 20 wires its own rows to inline lambdas
            // that perform the same writes.
            9 -> activity.playback.downmixEnabled = value as Boolean
            10 -> activity.playback.audioOutputChannels = value as String
            11 -> activity.playback.maintainOriginalAudioOnDownmix = value as Boolean
            12 -> activity.playback.tunnelingEnabled = value as Boolean
            13 -> activity.playback.forceOpticalPassthrough = value as Boolean
            14 -> activity.playback.forceAc3Transcoding = value as Boolean
            15 -> activity.playback.preferredAudioLanguage = value as String
            16 -> activity.playback.secondaryPreferredAudioLanguage = value as String
            17 -> activity.playback.skipSilence = value as Boolean
            18 -> activity.playback.rememberAudioDelayPerDevice = value as Boolean
            // Throws NumberFormatException for a non-numeric string. The decoder choices below
            // only supply "0", "1" or "2".
            19 -> activity.playback.decoderPriority = (value as String).toInt()
            20 -> {
                val group = value as LinearLayout
                // Passthrough and audio boost are read from and written to this separate
                // PlaybackSettingsStore, not activity.playback. Their changes go through
                // SettingsChangeHandler with indices 0 and 1.
                val playbackSettings = PlaybackSettingsStore(activity)
                val isAudioPassthrough = playbackSettings.isAudioPassthrough
                val handler = SettingsChangeHandler(playbackSettings, 0)
                activity.addToggleRow(group, "pb:passthrough", "Audio passthrough", "Allow compressed output when the device and receiver support it. Shared with Live TV. Software audio and downmix use decoded output.", isAudioPassthrough, handler)
                val currentLabel = AppHelpers.formatGainLabel(playbackSettings.audioBoostDb)
                // Each preset level becomes a (label, value) pair. The label comes from
                // formatGainLabel, the same formatter used for the current label, and the value is
                // the level's toString.
                val options = VolumeAudioProcessor.presetLevels.map { db ->
                    val label = AppHelpers.formatGainLabel(db)
                    Pair(label, db.toString())
                }
                val boostHandler = SettingsChangeHandler(playbackSettings, 1)
                activity.addChoiceRow(group, "pb:audio_boost", "Audio boost", "Boost dialogue and decoded PCM volume (+3 to +12 dB). Applies to decoded PCM audio; disable Passthrough for surround tracks.", currentLabel, options, boostHandler)
                activity.addToggleRow(group, "pb:force_ac3", "Force AC-3 transcoding", "Convert audio to Dolby Digital for compatible HDMI or optical outputs. TV speakers use decoded audio when AC-3 output is unavailable.", activity.playback.forceAc3Transcoding) { activity.playback.forceAc3Transcoding = it as Boolean }
                activity.addChoiceRow(group, "pb:audio_lang", "Preferred Audio Language", null, activity.languageName(activity.playback.preferredAudioLanguage), activity.languageOptions(includeOff = false)) { activity.playback.preferredAudioLanguage = it as String }
                val secondaryPreferredAudioLanguage = activity.playback.secondaryPreferredAudioLanguage
                // A blank secondary language shows "Not set" instead of a language name. Its
                // option list is built with includeOff = true, unlike the primary language list.
                activity.addChoiceRow(group, "pb:audio_lang_secondary", "Secondary Preferred Language", null, if (secondaryPreferredAudioLanguage.isBlank()) "Not set" else activity.languageName(secondaryPreferredAudioLanguage), activity.languageOptions(includeOff = true)) { activity.playback.secondaryPreferredAudioLanguage = it as String }
                activity.addToggleRow(group, "pb:skip_silence", "Skip Silence", "Skip silent portions of audio during playback.", activity.playback.skipSilence) { activity.playback.skipSilence = it as Boolean }
                activity.addToggleRow(group, "pb:remember_delay", "Remember audio delay per device", "Save and restore the in-player audio delay for the current audio output route.", activity.playback.rememberAudioDelayPerDevice) { activity.playback.rememberAudioDelayPerDevice = it as Boolean }
                val options2 = listOf(Pair("Device decoders only", "0"), Pair("Prefer device decoders", "1"), Pair("Prefer Android software decoders", "2"))
                // This lambda maps the stored priority to a display label and is only invoked at
                // addChoiceRow. For example, 0 gives "Device decoders only" and 2 gives the
                // software label, while 1 or any out-of-range number shows "Prefer device
                // decoders".
                val selected = where@{
                    when (activity.playback.decoderPriority) {
                        0 -> return@where "Device decoders only"
                        2 -> return@where "Prefer Android software decoders"
                        else -> return@where "Prefer device decoders"
                    }
                }
                // The choice callback parses the option value back to Int. Picking "Prefer device
                // decoders" stores 1.
                activity.addChoiceRow(group, "pb:decoder_priority", "Decoder Priority", null, selected.invoke(), options2) { activity.playback.decoderPriority = (it as String).toInt() }
                activity.addToggleRow(group, "pb:downmix", "Enable downmix", "Prefer tracks matching the speaker layout. Mixing depends on the device audio route.", activity.playback.downmixEnabled) { activity.playback.downmixEnabled = it as Boolean }
                // The channel and maintain rows are added only if downmix was already enabled when
                // this section was built. The downmix lambda only stores the flag, so these rows
                // do not appear or disappear until the section is built again.
                if (activity.playback.downmixEnabled) {
                    val currentChannels = activity.playback.audioOutputChannels
                    // Each channel layout string is used as both label and value, so the stored
                    // audioOutputChannels is exactly the text shown.
                    val options3 = listOf("2.0", "2.1", "3.0", "3.1", "4.0", "4.1", "5.0", "5.1", "7.0", "7.1")
                    val channelOptions = options3.map { channels -> Pair(channels, channels) }
                    activity.addChoiceRow(group, "pb:channels", "Number of channels", null, currentChannels, channelOptions) { activity.playback.audioOutputChannels = it as String }
                    activity.addToggleRow(group, "pb:maintain", "Maintain original audio on downmix", "When disabled, downmix normalization can reduce overall volume.", activity.playback.maintainOriginalAudioOnDownmix) { activity.playback.maintainOriginalAudioOnDownmix = it as Boolean }
                }
                activity.addToggleRow(group, "pb:tunneled", "Tunneled Playback", "Hardware-level audio/video sync.", activity.playback.tunnelingEnabled) { activity.playback.tunnelingEnabled = it as Boolean }
                activity.addToggleRow(group, "pb:force_optical", "Prefer E-AC-3 tracks (surround)", "Prefer E-AC-3 audio tracks. Decoding or passthrough depends on device and output support.", activity.playback.forceOpticalPassthrough) { activity.playback.forceOpticalPassthrough = it as Boolean }
            }

            // Any Number is accepted and toInt truncates toward zero, so a slider value of 1.7 is
            // stored as 1.
            21 -> activity.playback.subtitleSize = (value as Number).toInt()
            22 -> activity.playback.subtitleVerticalOffset = (value as Number).toInt()
            23 -> activity.playback.subtitleBold = value as Boolean
            // Long.decode accepts "0x", "#" and leading-zero octal forms. Decoding as Long lets
            // 8-digit ARGB values above Int.MAX_VALUE parse, and toInt keeps the low 32 bits. For
            // example, "0xFF000000" is 4278190080 as a Long and becomes -16777216 as an Int.
            24 -> activity.playback.subtitleTextColor = java.lang.Long.decode(value as String).toInt()
            25 -> activity.playback.subtitleBackgroundColor = java.lang.Long.decode(value as String).toInt()
            26 -> activity.playback.subtitleOutlineEnabled = value as Boolean
            27 -> activity.playback.subtitleOutlineColor = java.lang.Long.decode(value as String).toInt()
            // Cases 21 to 28 are subtitle setters. The else branch treats every remaining index as
            // the embedded-styles toggle and casts value to Boolean.
            28 -> activity.playback.useLibass = value as Boolean
            else -> activity.playback.useEmbeddedSubtitleStyles = value as Boolean
        }
    }
}
