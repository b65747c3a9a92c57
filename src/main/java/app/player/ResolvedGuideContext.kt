/*
 * Bundles a guide category's id, name, channels and active-group flag.
 */
package app.player

import tv.mitalin.iptv.data.model.Channel

data class ResolvedGuideContext(
    val categoryId: String?,
    val categoryName: String?,
    val channels: List<Channel>,
    val inActiveGuideGroup: Boolean,
)
