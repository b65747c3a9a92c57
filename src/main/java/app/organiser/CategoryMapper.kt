/*
 * Turns playlist items into what the organiser list shows, with the mapping chosen by the integer
 * given at construction. Mode 0 maps a Category to an OrganiserRow whose subtitle carries the
 * channel count and the custom-group and hidden flags. Any other value maps a Channel to its
 * display name. All names and flags come from the PlaylistOverrides instance.
 */
package app.organiser

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

class CategoryRowMapper(
    private val manager: PlaylistOverrides,
    private val channel: Int
) : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any {
        return when (channel) {
            0 -> {
                val category = p1 as Category
                val count = manager.getChannels(category.categoryId).size
                val custom = manager.isCustomGroup(category.categoryId)
                // Example: a hidden custom group with one channel reads "Custom group · 1 channel
                // · Hidden", and a plain group with 3 channels reads "3 channels".
                val subtitle = buildString {
                    if (custom) append("Custom group · ")
                    append("$count ${if (count == 1) "channel" else "channels"}")
                    if (manager.isCategoryHidden(category)) append(" · Hidden")
                }
                OrganiserRow(
                    category.categoryId,
                    manager.getCategoryName(category),
                    subtitle,
                    manager.isCategoryHidden(category),
                    isCustomGroup = custom
                )
            }

            else -> {
                // The cast throws ClassCastException if anything other than a Channel arrives in
                // this mode.
                val channel = p1 as Channel
                manager.getChannelName(channel)
            }
        }
    }
}
