/*
 * Runs ChannelListLoader for a single playlist, passed in as `$channelsCache`, with every cache
 * forwarded unchanged and a ProviderLambda built from the scope. The call sits between
 * `$requestSlots`.a() before it and `$requestSlots`.c() after it.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun PlaylistLoader(
    scope: j1.B_2,
    `$requestSlots`: s1.l_2,
    `$channelsCache`: PlaylistEntity,
    `$input`: Long,
    `$db`: Context,
    `$contentCache`: Map<*, *>,
    `$optionsCache`: Map<*, *>,
    `$epgCache`: Map<*, *>,
    `$resultCache`: ChannelCache,
    `$completedCache`: List<*>,
    `$providerEpisodeCache`: CatalogueCache,
    `$seriesInfoCache`: List<*>,
    `$customGroupCache`: Int,
    `$playlistsCache`: Set<*>,
    `$seriesCache`: Boolean,
    `$groupsCache`: ParentalPolicy,
    `$channelCache`: List<*>,
    `$missingSelectedPlaylistCache`: List<*>,
    `$refreshState`: String,
    `$refreshSnapshot`: List<*>,
    `$refreshTarget`: Int
): Any? {
    // a() runs before the try block, so if a() throws, c() is not called.
    `$requestSlots`.a()
    return try {
        ChannelListLoader(`$input`, `$db`, `$contentCache`, `$optionsCache`, `$epgCache`, 60, `$resultCache`, `$completedCache`, `$providerEpisodeCache`, `$seriesInfoCache`, `$customGroupCache`, `$playlistsCache`, `$seriesCache`, `$groupsCache`, `$channelCache`, `$missingSelectedPlaylistCache`, `$refreshState`, `$refreshSnapshot`, `$refreshTarget`, `$channelsCache`, ProviderLambda(scope, 0))
    } finally {
        // Sits in the finally block, so c() runs whether ChannelListLoader returns or throws.
        `$requestSlots`.c()
    }
}
