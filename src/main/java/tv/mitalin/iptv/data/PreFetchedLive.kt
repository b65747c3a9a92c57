/*
 * Bundles live categories, channels, and VOD and series categories, stamped by default with the
 * creation time in milliseconds.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

internal data class PreFetchedLive(
    val categories: List<Category>,
    val channels: List<Channel>,
    val vodCategories: List<Category>,
    val seriesCategories: List<Category>,
    val timestampMs: Long = System.currentTimeMillis()
)
