/*
 * Acts as a channel predicate that, when filtering is on, accepts every channel while filling
 * caller-owned maps: deduplicated URL to streamId, streamId to category ids, and streamId to
 * Channel. The caller reads those maps after the pass.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Channel

class ChannelFilter(
    private val filterEnabled: Boolean,
    private val urlResolver: EpgSyncHelper?,
    private val includedIds: HashSet<Int>,
    private val includedByUrlIds: HashSet<Int>,
    private val urlsToMatchStreamIds: HashSet<String>,
    private val urlToStreamId: HashMap<String, Int>,
    private val categoryUrls: HashSet<String>,
    private val categoriesByStreamId: HashMap<Int, HashSet<String>>,
    private val excludedUrls: HashSet<String>,
    private val excludedUrlOverrides: Set<String>,
    private val categorisedStreamIds: HashSet<Int>,
    private val channelsById: HashMap<Int, Channel>,
) : (Channel) -> Boolean {

    /**
     * Set on the first call and never reset, even when filtering is off and every call returns
     * false.
     */
    var sawAnyChannel = false
        private set

    /**
     * Returns false when filtering is disabled, true otherwise.
     * Side-effects: populates [urlToStreamId] and [categoriesByStreamId] for matching channels,
     * and stores [ch] in [channelsById] when its streamId or deduplicated URL is listed.
     */
    override fun invoke(ch: Channel): Boolean {
        sawAnyChannel = true
        if (filterEnabled) {
            val dedupedUrl = urlResolver?.dedupeStreamUrl(ch.streamUrl)
            val sid = ch.streamId
            val globalExcluded = sid in includedIds || sid in includedByUrlIds
            // Starts true, so a URL in excludedUrls or excludedUrlOverrides stores the channel;
            // otherwise membership in includedIds or includedByUrlIds decides.
            var cleared = true
            if (dedupedUrl != null) {
                if (dedupedUrl in urlsToMatchStreamIds) urlToStreamId[dedupedUrl] = sid
                if (dedupedUrl in categoryUrls) categoriesByStreamId.getOrPut(sid) { HashSet() }.add(ch.categoryId)
                if (dedupedUrl !in excludedUrls && dedupedUrl !in excludedUrlOverrides) cleared = globalExcluded
            } else {
                cleared = globalExcluded
            }
            // Runs even without a resolver, so listed streamIds still collect their categories,
            // and the set drops repeated ids.
            if (sid in categorisedStreamIds) categoriesByStreamId.getOrPut(sid) { HashSet() }.add(ch.categoryId)
            if (cleared) channelsById[sid] = ch
            return true
        }
        return false
    }

}
