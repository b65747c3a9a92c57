/*
 * Builds a StalkerLinkResolver for a channel on the IO dispatcher, passing false and the activity,
 * and returns it untyped.
 */
package app.search

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.StalkerLinkResolver
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

suspend fun SearchActivity.loadChannelData(channel: Channel): Any? =
        withContext(Dispatchers.IO) {
            StalkerLinkResolver(channel, false, this@loadChannelData)
        }
