/*
 * Enum of one-argument functions that map an untyped value to an untyped result. They turn a view
 * into its parent view, a video into a season or episode number, text into trimmed non-blank text,
 * and numbers into labels ending in "%", " min" or "s", and a few ignore their input and return
 * Unit. Each entry casts its argument, so a wrong type throws, and null throws everywhere except
 * nonBlankText and the Unit entries.
 */
package app.addon.ui

import android.view.View
import tv.mitalin.iptv.addon.MetaVideo

public enum class MetaFieldMapper : Function1<Any?, Any?> {
    parentView {
        override fun invoke(view: Any?): Any? {
            val parent = (view as View).parent
            // A view at the top of its hierarchy or a detached view has no View parent, so the
            // result is null.
            return if (parent is View) parent else null
        }
    },
    season {
        // A missing season becomes 0.
        override fun invoke(video: Any?): Any? = (video as MetaVideo).season ?: 0
    },
    episode {
        override fun invoke(video: Any?): Any? {
            val episode = video as MetaVideo
            // Falls back from episode to number and then to 0. For example, episode null with
            // number 5 gives 5.
            return episode.episode ?: episode.number ?: 0
        }
    },
    ignoredText {
        override fun invoke(it: Any?): Any? = Unit
    },
    nonBlankText {
        // Null stays null and whitespace-only text becomes null, while "  a " gives "a".
        override fun invoke(it: Any?): Any? = (it as String?)?.let { it.trim().takeIf { it.isNotEmpty() } }
    },
    seasonValue {
        // Unlike season, a missing season stays null here.
        override fun invoke(video: Any?): Any? = (video as MetaVideo).season
    },
    episodeValue {
        override fun invoke(video: Any?): Any? {
            val episode = video as MetaVideo
            return episode.episode ?: episode.number ?: 0
        }
    },
    resumeEntityAction {
        override fun invoke(it: Any?): Any? = Unit
    },
    ignoredItem {
        override fun invoke(it: Any?): Any? = Unit
    },
    percentText {
        // toInt truncates toward zero, so 49.9 gives "49%".
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}%"
    },
    percentLabel {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}%"
    },
    minuteText {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()} min"
    },
    intText {
        override fun invoke(value: Any?): Any? = (value as Number).toInt().toString()
    },
    percentSetting {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}%"
    },
    percentVolume {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}%"
    },
    secondsLabel {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}s"
    },
    secondsSetting {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}s"
    },
    secondsDelay {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}s"
    },
    secondsDuration {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}s"
    },
    intString {
        override fun invoke(value: Any?): Any? = (value as Number).toInt().toString()
    },
    offOrSeconds {
        override fun invoke(value: Any?): Any? {
            val seconds = (value as Number).toInt()
            // Only exactly 0 shows "Off"; for example, 15 gives "15s" and -5 gives "-5s".
            return if (seconds == 0) "Off" else "${seconds}s"
        }
    },
    secondsInterval {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}s"
    },
    secondsTimeout {
        override fun invoke(value: Any?): Any? = "${(value as Number).toInt()}s"
    },
    seasonDefault {
        // Same result as season, with null becoming 0.
        override fun invoke(video: Any?): Any? = (video as MetaVideo).season ?: 0
    },
    episodeDefault {
        override fun invoke(video: Any?): Any? {
            val episode = video as MetaVideo
            // Same fallback as episode: episode, then number, then 0.
            return episode.episode ?: episode.number ?: 0
        }
    },
}
