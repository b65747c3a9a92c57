/*
 * Orders items for sorting, with the variant choosing the rule. Variants 0 and 1 both sort
 * Channels by a cleaned, lowercased display name. Any other variant defers to a
 * SportsSortComparator and settles its ties by follow status. The constructor fields are untyped,
 * and each branch casts them. target, firstExtra and secondExtra must hold the types that branch
 * expects, or compare throws ClassCastException.
 */
package app.home.channels

import app.sports.hub.SportsHubRefreshCoroutine
import app.sports.hub.SportsSortComparator
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsPreferences
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.DisplayHelper
import java.util.Locale

class ChannelSortComparator(
    val target: Any,
    val firstExtra: Any,
    val secondExtra: Any,
    val variant: Int
) : Comparator<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any, b: Any): Int {
        return when (variant) {
            0 -> {
                val first = a as Channel
                val activity = target as TvHomeActivity
                // The name comes from the activity's initialIndex, looked up by playlist and
                // stream id, with the channel's stored name also passed in.
                val firstName = activity.initialIndex.getName(first.playlistId, first.streamId, first.name)
                val firstList = firstExtra as ArrayList<String>
                val secondList = secondExtra as ArrayList<String>
                // The two string lists go to cleanName unchanged for both channels, so both keys
                // are cleaned the same way.
                val firstCleaned = DisplayHelper.cleanName(firstList, secondList, firstName).trim().toString()
                // Falls back to the plain name when cleaning leaves nothing
                val firstKey = (if (firstCleaned.isEmpty()) firstName.trim().toString() else firstCleaned)
                    .lowercase(Locale.ROOT)
                // Channel b goes through exactly the same lookup, cleaning and fallback as a, so
                // the two keys are comparable.
                val second = b as Channel
                val secondName = activity.initialIndex.getName(second.playlistId, second.streamId, second.name)
                val secondCleaned = DisplayHelper.cleanName(firstList, secondList, secondName).trim().toString()
                val secondKey = (if (secondCleaned.isEmpty()) secondName.trim().toString() else secondCleaned)
                    .lowercase(Locale.ROOT)
                // Keys are compared as plain strings. Because both were lowercased with
                // Locale.ROOT, "BBC One" and "bbc one" compare equal, and the order does not
                // change with the device locale.
                compareValues(firstKey, secondKey)
            }

            // Step for step, this branch builds and compares the keys exactly as variant 0 does.
            1 -> {
                val first = a as Channel
                val activity = target as TvHomeActivity
                val firstName = activity.initialIndex.getName(first.playlistId, first.streamId, first.name)
                val firstList = firstExtra as ArrayList<String>
                val secondList = secondExtra as ArrayList<String>
                val firstCleaned = DisplayHelper.cleanName(firstList, secondList, firstName).trim().toString()
                // Falls back to the plain name when cleaning leaves nothing
                val firstKey = (if (firstCleaned.isEmpty()) firstName.trim().toString() else firstCleaned)
                    .lowercase(Locale.ROOT)
                val second = b as Channel
                val secondName = activity.initialIndex.getName(second.playlistId, second.streamId, second.name)
                val secondCleaned = DisplayHelper.cleanName(firstList, secondList, secondName).trim().toString()
                val secondKey = (if (secondCleaned.isEmpty()) secondName.trim().toString() else secondCleaned)
                    .lowercase(Locale.ROOT)
                compareValues(firstKey, secondKey)
            }

            else -> {
                // Any nonzero result from the sports comparator is returned unchanged; only a zero
                // reaches the follow check.
                var compare = (target as SportsSortComparator).compare(a, b)
                if (compare == 0) {
                    // Ties are broken by putting followed events first
                    val event = a as SportsEvent
                    val eventMap = firstExtra as HashMap<String, Boolean>
                    val following = secondExtra as SportsPreferences.Following
                    // Followed maps to 0 and unfollowed to 1. If a is followed and b is not, this
                    // is compareValues(0, 1) = -1, so a comes first. If both are followed, or
                    // neither is, the result stays 0.
                    compare = compareValues(
                        if (SportsHubRefreshCoroutine.isFollowed(eventMap, following, event)) 0 else 1,
                        if (SportsHubRefreshCoroutine.isFollowed(eventMap, following, b as SportsEvent)) 0 else 1
                    )
                }
                compare
            }
        }
    }
}
