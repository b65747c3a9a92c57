/*
 * Merges one playlist channel into web-channel state. It is shaped as a callback that returns true
 * on every path. A channel is matched first by its deduplicated stream URL, then by a generated
 * id. URL matches are recorded in the optional shared set and map, and new or changed WebChannel
 * entries are appended to out. The lookup maps themselves are left unchanged.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

internal class WebChannelMerger(
    private val baseUrl: String,
    private val playlist: PlaylistEntity,
    private val urlResolver: EpgSyncHelper?,
    private val hiddenChannelKeys: Set<String>,
    private val webChannelsById: Map<String, WebChannel>,
    private val favouritesByStreamId: Map<Int, FavouriteEntity>,
    private val knownChannelIds: Set<String>,
    private val existingStreamIds: Set<Int>,
    private val matchedUrls: MutableSet<String>?,
    private val urlByStreamId: MutableMap<Int, String>?,
    private val webChannelsByUrl: Map<String, WebChannel>,
    private val out: MutableList<Pair<String, WebChannel>>,
    private val groups: MutableList<WebGroup>,
) : (Channel) -> Boolean {
    override fun invoke(ch: Channel): Boolean {
        // Without a resolver, url is null. No URL matching happens then, and the id falls back to
        // the stream-id form.
        val url = urlResolver?.dedupeStreamUrl(ch.streamUrl)
        val urlHit = url?.let { webChannelsByUrl[it] }
        if (url != null) {
            matchedUrls?.takeIf { urlHit != null }?.add(url)
            // A URL is recorded only for stream ids that already exist.
            urlByStreamId?.takeIf { ch.streamId in existingStreamIds }?.put(ch.streamId, url)
        }

        // For example, base "b" with stream 5 and no url gives "b-c-5".
        val id = url?.let { "$baseUrl-c-u-$it" } ?: "$baseUrl-c-${ch.streamId}"
        val existing = urlHit ?: webChannelsById[id]
        val fallbackLogo = ch.logoUrl?.takeIf { it.isNotBlank() }
            ?: favouritesByStreamId[ch.streamId]?.logoUrl?.takeIf { it.isNotBlank() }
        if (existing == null) {
            // Untracked channels are only added when they are known, existing or hidden.
            val hidden = "${playlist.id}-${ch.streamId}" in hiddenChannelKeys
            if (id !in knownChannelIds && ch.streamId !in existingStreamIds && !hidden) return true
            // The group is matched by source id or name against the category id. With no match,
            // the channel is added without a group.
            val group = groups.firstOrNull { it.sourceId == ch.categoryId || it.name == ch.categoryId }
            out += id to WebChannel(
                id, baseUrl, listOfNotNull(group?.id), null, ch.name,
                fallbackLogo, ch.tvgId, ch.streamId.toString(), ch.num,
                url, false,
            )
        } else {
            // Existing channels are only updated when the stream id or a missing logo changes.
            val needsId = existing.streamId != ch.streamId.toString()
            val needsLogo = existing.logoUrl.isNullOrBlank() && !fallbackLogo.isNullOrBlank()
            if (needsId || needsLogo) {
                // A blank existing logo is replaced by the fallback, and the stream id is always
                // set to the current one.
                out += existing.id to existing.copy(
                    logoUrl = existing.logoUrl?.takeIf { it.isNotBlank() } ?: fallbackLogo,
                    streamId = ch.streamId.toString(),
                )
            }
        }
        return true
    }
}
