/*
 * Prepares the VOD detail screen. It resolves the playlist off the main thread, stops if the
 * profile may not use it, and then takes one of two paths. Stalker items are built from extras or
 * a lookup and pass category and rating checks; other playlists look the stream up by id and fetch
 * detail through VodHistoryUpdater. Both paths load library state and call startRecording before
 * binding, and bind the bare stream when no detail exists. Each restriction shows a message screen
 * and returns early.
 */
package app.vod

import app.kotlin.SupportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.util.TextAndPrefUtils
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.ui.vod.VodDetailActivity

class VodDetailScreenLoader(
    val playlistId: Long,
    val vodDetailActivity: VodDetailActivity,
    val vodId: Int
) {
    suspend fun load() {
        // A playlistId of 0 means none was passed, so the activity's active playlist is used
        // instead; both lookups run on the IO dispatcher.
        val helper = if (playlistId != 0L) {
            withContext(Dispatchers.IO) {
                PlaylistLookupTask(vodDetailActivity, playlistId).run()
            }
        } else {
            withContext(Dispatchers.IO) {
                vodDetailActivity.loadActivePlaylist()
            }
        }

        vodDetailActivity.playlist = helper
        val selected = vodDetailActivity.playlist
        // A missing playlist and a disallowed one show the same message, and nothing else on the
        // screen is set.
        if (selected == null || !SupportUtils.isPlaylistAllowed(vodDetailActivity, selected.id)) {
            SupportUtils.showMessageScreen(vodDetailActivity, "This source is restricted for this profile.")
            return
        }
        // Type 3 playlists resolve the item from the Stalker extras or by looking it up.
        val sta = if (selected.type == 3) {
            // The JSON extra is tried first, and the lookup by vodId runs only when that extra
            // parses to null; the lookup's second value seeds a fresh Library as the session
            // holder.
            ChannelHelper.parseStalkerItem(
                vodDetailActivity.intent.getStringExtra("extra_stalker_item_json")
            ) ?: ChannelHelper.findStalkerSource(
                vodId,
                selected.id,
                vodDetailActivity,
                false
            )?.let { found ->
                vodDetailActivity.sessionHolder = Library(found.second, emptyList())
                found.first
            }
        } else {
            null
        }

        if (sta != null) {
            val parentalControl = ParentalControl(vodDetailActivity)
            val policy = parentalControl.activePolicy()
            // A null category skips this check; otherwise the item is blocked if either the
            // category test or the policy's own key for that category matches.
            sta.category?.let { category ->
                if (TextAndPrefUtils.isBlockedCategory(selected.id, ":", category, policy) ||
                    policy.blocks(TextAndPrefUtils.buildPolicyKey(selected.id, "vod:", ":", category))
                ) {
                    SupportUtils.showMessageScreen(vodDetailActivity, "This item is restricted for this profile.")
                    return
                }
            }
            if (!parentalControl.isRatingAllowed(sta.classification)) {
                SupportUtils.showMessageScreen(vodDetailActivity, "This item is restricted for this profile.")
                return
            }
            vodDetailActivity.session = sta
            // This is reached when the item came from the extra, because the lookup path has
            // already set a holder; the module extra is used when it is not blank, otherwise
            // "vod".
            if (vodDetailActivity.sessionHolder == null) {
                val sourceKind = vodDetailActivity.intent.getStringExtra("extra_stalker_module")
                    ?.takeIf { it.isNotBlank() }
                    ?: "vod"
                vodDetailActivity.sessionHolder = Library(sourceKind, emptyList())
            }
            val currentStream = ChannelHelper.toVodStream(sta)
            vodDetailActivity.currentStream = currentStream
            // The poster URL doubles as the backdrop, and runtime minutes become seconds, so 90
            // becomes 5400.
            vodDetailActivity.detail = VodDetail(
                vodId = ChannelHelper.parseItemId(sta.id),
                name = sta.name,
                posterUrl = sta.posterUrl,
                backdropUrl = sta.posterUrl,
                genre = sta.genres,
                cast = sta.actors,
                director = sta.director,
                synopsis = sta.description,
                rating = sta.rating,
                year = ChannelHelper.parseYearValue(sta.year),
                runtimeSecs = sta.runtimeMinutes * 60,
                classification = sta.classification,
                tmdbId = sta.tmdbId
            )
            VodDetailActivity.loadLibraryState(vodDetailActivity, currentStream)
            VodDetailActivity.startRecording(vodDetailActivity, currentStream)
            vodDetailActivity.detail?.let { detail ->
                VodDetailActivity.bindDetail(vodDetailActivity, detail)
            } ?: VodDetailActivity.bindStream(vodDetailActivity, currentStream)
        } else {
            // Only this path builds a URL builder; VodHistoryUpdater reads it when it fetches the
            // detail.
            vodDetailActivity.urlBuilder = selected?.let(vodDetailActivity::createUrlBuilder)
            vodDetailActivity.currentStream = VodDetailActivity.findStream(vodDetailActivity, vodId)
            val currentStream = vodDetailActivity.currentStream
            // With no stream for this id, the screen closes without binding anything.
            if (currentStream == null) {
                vodDetailActivity.finish()
                return
            }
            VodDetailActivity.loadLibraryState(vodDetailActivity, currentStream)
            VodDetailActivity.startRecording(vodDetailActivity, currentStream)
            val cacheRepository = CatalogueCache(vodDetailActivity)
            // The updater returns Any?, so its result is cast to VodDetail? before it is stored.
            vodDetailActivity.detail = vodDetailActivity.playlist?.let { selectedPlaylist ->
                withContext(Dispatchers.IO) {
                    VodHistoryUpdater(cacheRepository, vodDetailActivity, selectedPlaylist, currentStream).run()
                }
            } as VodDetail?
            vodDetailActivity.detail?.let { detail ->
                VodDetailActivity.bindDetail(vodDetailActivity, detail)
            } ?: VodDetailActivity.bindStream(vodDetailActivity, currentStream)
        }
    }
}
