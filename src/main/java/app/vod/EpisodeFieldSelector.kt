/*
 * Gathers small field extractors and checks behind one invokable class, with the branch chosen by
 * the `kind` each instance holds. The companion object builds one shared instance per kind, and
 * callers pass these constants wherever a one-argument function is expected, such as the season
 * and episode comparators in NextEpisodeChooser. Each branch casts its argument to the type it
 * needs, so passing an instance the wrong kind of object throws ClassCastException.
 */
package app.vod

import android.view.View
import app.addon.ui.BrowseItem
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.model.SeriesEpisode

// Shared single-argument lambdas; `kind` selects the behaviour.
class EpisodeFieldSelector(
    arity: Int,
    private val kind: Int
) : Lambda<Any?>(arity), (Any?) -> Any? {
    /**
     * Kinds 0 and 3 both return the episode's season, and kinds 1 and 4 both return its
     * episodeNum.
     */
    override fun invoke(item: Any?): Any? {
        return when (kind) {
            0 -> {
                val episode = item as SeriesEpisode
                episode.season
            }
            1 -> {
                val episode = item as SeriesEpisode
                episode.episodeNum
            }
            2 -> {
                val view = item as View
                // Gives null when the view has no parent or the parent is not a View.
                view.parent as? View
            }

            3 -> {
                val episode = item as SeriesEpisode
                episode.season
            }
            4 -> {
                val episode = item as SeriesEpisode
                episode.episodeNum
            }
            5 -> {
                val video = item as MetaVideo
                // A missing season becomes 0, so sorting by this value never meets null.
                video.season ?: 0
            }
            6 -> {
                val video = item as MetaVideo
                // Falls back from episode to number to 0; for example, episode null and number 5
                // gives 5.
                video.episode ?: video.number ?: 0
            }
            7 -> {
                val entry = item as Map.Entry<*, *>
                // The value is split without trimming, so "Drama, Comedy" yields "Drama" and "
                // Comedy"; a value that is not a CharSequence throws.
                val value = entry.value
                (value as CharSequence).split(',', '/', '|').asSequence()
            }
            8 -> {
                val title = item as String
                title.trim()
            }
            9 -> {
                val key = item as String
                // True for 3 to 28 characters inclusive; "ab" gives false and a 28-character key
                // gives true.
                key.length in 3..28
            }
            10 -> {
                // Kind 10 and every kind above it only check that the item is a BrowseItem and
                // return Unit.
                item as BrowseItem
                Unit
            }
            else -> {
                item as BrowseItem
                Unit
            }
        }
    }

    companion object {
        @JvmField val EPISODE_SEASON = EpisodeFieldSelector(1, 0)
        @JvmField val EPISODE_NUMBER = EpisodeFieldSelector(1, 1)
        @JvmField val VIEW_PARENT = EpisodeFieldSelector(1, 2)
        @JvmField val SERIES_SEASON = EpisodeFieldSelector(1, 3)
        @JvmField val SERIES_EPISODE_NUMBER = EpisodeFieldSelector(1, 4)
        @JvmField val VIDEO_SEASON = EpisodeFieldSelector(1, 5)
        @JvmField val VIDEO_EPISODE = EpisodeFieldSelector(1, 6)
        @JvmField val ENTRY_VALUE_TAGS = EpisodeFieldSelector(1, 7)
        @JvmField val TRIMMED_TITLE = EpisodeFieldSelector(1, 8)
        @JvmField val TEXT_KEY = EpisodeFieldSelector(1, 9)
        @JvmField val ITEM_ACTION_A = EpisodeFieldSelector(1, 10)
        @JvmField val ITEM_ACTION_B = EpisodeFieldSelector(1, 11)
    }
}
