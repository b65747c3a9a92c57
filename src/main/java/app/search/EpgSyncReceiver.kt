/*
 * Receiver that drops the search screen's cached state when the guide or a playlist changes. An
 * EPG sync completion clears result caches and the shared EPG cache, then starts an FTS index
 * build. Any other action counts as a playlist refresh. It bumps the cache generation, clears
 * cached results, marks channels unloaded and drops pending headers for that playlist, or for all
 * of them when no positive id is given.
 */
package app.search

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.ui.search.SearchActivity

class EpgSyncReceiver(private val activity: SearchActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "tv.mitalin.iptv.action.EPG_SYNC_COMPLETE" -> {
                    // A missing extra counts as changed, so only an explicit false skips the work.
                    if (!intent.getBooleanExtra("extra_epg_changed", true)) return
                    activity.invalidateResultsCaches()
                    SearchActivity.clearEpgCache()
                    EpgSearchQueries.ensureFtsIndexAsync(context)
                }
                else -> {
                    if (!intent.getBooleanExtra("extra_refresh_succeeded", true)) return
                    val playlistId = intent.getLongExtra("extra_playlist_id", 0L)
                    activity.invalidateResultsCaches()
                    SearchActivity.cacheGeneration.incrementAndGet()
                    SearchActivity.cachedResults = null
                    activity.channelsLoaded = false
                    // The tick counter and the header removal change together under the
                    // pendingHeaders lock.
                    synchronized(activity.pendingHeaders) {
                        activity.lastTickMillis++
                        if (playlistId > 0) {
                            activity.pendingHeaders.remove(playlistId)
                        } else {
                            activity.pendingHeaders.clear()
                        }
                    }
                }
            }
        }
    }
