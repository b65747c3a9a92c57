/*
 * For each selected playlist, calls j1.D_2.d with a block that runs PlaylistLoader on that
 * playlist, then returns j1.D_2.e over the resulting list. Every argument except the playlist list
 * is forwarded unchanged to each PlaylistLoader call.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun PlaylistBatchLoader(
    scope: j1.B_2,
    `$selectedPlaylists`: List<PlaylistEntity>,
    `$requestSlots`: s1.l_2,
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
    // Makes one entry per playlist, in selection order; an empty selection hands an empty list to
    // j1.D_2.e.
    val deferred = `$selectedPlaylists`.map { playlist ->
        j1.D_2.d(scope, j1.M_2.b, {
            // PlaylistLoader receives the block's own receiver as its scope, not the outer scope
            // parameter.
            PlaylistLoader(this, `$requestSlots`, playlist, `$input`, `$db`, `$contentCache`, `$optionsCache`, `$epgCache`, `$resultCache`, `$completedCache`, `$providerEpisodeCache`, `$seriesInfoCache`, `$customGroupCache`, `$playlistsCache`, `$seriesCache`, `$groupsCache`, `$channelCache`, `$missingSelectedPlaylistCache`, `$refreshState`, `$refreshSnapshot`, `$refreshTarget`)
        }, 2)
    }
    return j1.D_2.e(deferred)
}
