/*
 * Loads EPG programmes for the channels visible in a category's guide and merges them into the
 * guide rows. EpgLoadCoordinator keeps one load's fixed arguments and, for each update round,
 * passes them together with that round's values to loadGroupEpg. That function reads programmes on
 * the IO dispatcher and builds the recording map on Default. On the main thread it then shifts the
 * programmes by a group or channel offset, fills gaps, marks recordings, caches the results and
 * replaces the adapter's rows. activeLoadToken is checked again after each suspension, so a load
 * whose token is no longer current stops without writing.
 */
package app.home.channels

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import app.epg2.EpgRowData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.compat.StreamHelper.Companion.markRecordingSegments
import app.kotlin.SupportUtils
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/** Hands each round of channels the lazy EPG load updated to [loadGroupEpg]. */
class EpgLoadCoordinator(
    private val loadToken: Int,
    private val context: TvHomeActivity,
    private val playlistId: Long,
    private val category: Category,
    private val db: AppDatabase,
    private val startTime: Long,
    private val endTime: Long,
    private val expectedKey: String,
    private val isCustomGroup: Boolean,
    private val isCustomAll: Boolean,
) : suspend (Long, Set<String>) -> Unit {
    /**
     * isCustomGroup is passed as applyChannelOffset and isCustomAll as fallbackToChannelOffset.
     */
    override suspend fun invoke(updatedPlaylistId: Long, visibleSet: Set<String>) =
        context.loadGroupEpg(loadToken, playlistId, category, db, startTime, endTime, expectedKey, isCustomGroup, isCustomAll, updatedPlaylistId, visibleSet)
}

suspend fun TvHomeActivity.loadGroupEpg(
        token: Int,
        playlistId: Long,
        category: Category,
        database: AppDatabase,
        windowStart: Long,
        windowEnd: Long,
        categoryKey: String,
        applyChannelOffset: Boolean,
        fallbackToChannelOffset: Boolean,
        startUnix: Long,
        visibleSet: Set<String>
) {
    // A changed activeLoadToken means a newer load has started, so this round is dropped; an empty
    // visible set has nothing to query.
    if (token != activeLoadToken || visibleSet.isEmpty()) return
    // Loads the programmes of the visible channels, grouped by tvg id
    val ownData =
            withContext(Dispatchers.IO) {
                val epgDao = database.epgDao()
                val result = mutableMapOf<String, MutableList<EpgTimelineProgramme>>()
                // Rows come back flat and are grouped per channelTvgId, keeping the order the DAO
                // returned within each channel.
                epgDao
                        .getTimelineProjectionForChannelsWithFallback(
                                visibleSet.toList(), windowStart, windowEnd
                        )
                        .forEach { programme ->
                            result.getOrPut(programme.channelTvgId) { mutableListOf() }
                                    .add(programme)
                        }
                result
            }
    // The token is checked again because the IO query suspended.
    if (ownData.isEmpty() || token != activeLoadToken) return

    val channelMap = withContext(Dispatchers.Default) { buildProgrammeChannelMap() }
    val settingsRepository = viewModel.groupSettingsStore
    val settings =
            settingsRepository.getSettings(category.originalCategoryId, playlistId)
    // The group offset is converted from minutes to seconds, for example 90 minutes gives 5400.
    val globalOffsetSecs = settings.epgOffsetMinutes * 60L

    // The checks are repeated on the main thread, because the activity, the token or the shown
    // category may have changed during the earlier suspensions.
    withContext(Dispatchers.Main.immediate) {
        if (isFinishing || isDestroyed) return@withContext
        if (token != activeLoadToken) return@withContext
        if (epgRowAdapter.categoryKey != categoryKey) return@withContext
        val currentRows = epgRowAdapter.rows
        if (currentRows.isEmpty()) return@withContext

        var changed = false
        // Rows with no tvg id, a channel outside the visible set, or no loaded programmes are kept
        // as the same instance.
        val updatedRows = currentRows.map { row ->
            val tvgId = row.channel.tvgId?.takeIf { it.isNotEmpty() } ?: return@map row
            if (!visibleSet.contains(tvgId)) return@map row
            val own = ownData[tvgId] ?: return@map row
            if (own.isEmpty()) return@map row

            // The raw programmes are cached before any offset is applied.
            ProgrammeCache.instance.putProgrammes(startUnix, tvgId, windowStart, windowEnd, own)
            // For custom groups each row uses its own channel settings. Otherwise, when fallback
            // is enabled and the group offset is zero, the row's settings are used. For example,
            // with a group offset of 0 and a row setting of 30 minutes, the offset is 1800 s.
            val offsetSecs =
                    if (applyChannelOffset)
                            settingsRepository
                                    .getSettings(
                                            row.channel.categoryId, row.channel.playlistId
                                    )
                                    .epgOffsetMinutes * 60L
                    else {
                        if (fallbackToChannelOffset && globalOffsetSecs == 0L) {
                            val rowSettings =
                                    settingsRepository.getSettings(
                                            row.channel.categoryId, row.channel.playlistId
                                    )
                            rowSettings.epgOffsetMinutes * 60L
                        } else globalOffsetSecs
                    }
            // Start and end move together, so a programme from 1000 to 2000 with 1800 s becomes
            // 2800 to 3800.
            val effectiveProgrammes =
                    if (offsetSecs == 0L) own
                    else
                            own.map { p ->
                                p.copy(
                                        startUnix = p.startUnix + offsetSecs,
                                        endUnix = p.endUnix + offsetSecs
                                )
                            }
            val withGaps = SupportUtils.fillProgrammeGaps(effectiveProgrammes, windowStart, windowEnd)
            // The gap-filled list is cached only when no shift was applied, so that cache entry
            // holds unshifted times.
            if (offsetSecs == 0L) {
                ProgrammeCache.instance.putList(startUnix, tvgId, windowStart, windowEnd, withGaps)
            }
            val recordedRespProgs = channelMap[row.channel.playlistId to row.channel.streamId] ?: emptyList()
            val final = markRecordingSegments(
                    row.channel,
                    withGaps,
                    recordedRespProgs
            )
            // Any row that had programmes counts as changed, even if its content is the same as
            // before.
            changed = true
            EpgRowData(row.channel, windowStart, windowEnd, final)
        }

        if (!changed) return@withContext
        epgRowAdapter.replaceChannelRows(categoryKey, updatedRows)
        // A pending channel takes precedence over the focused row; getOrNull gives null when the
        // focused position lies outside the rows.
        val channel =
                pendingChannel ?: updatedRows.getOrNull(epgRowAdapter.focusedPosition)?.channel
        // The preview is filled only when no programme is shown yet. A segment matches when start
        // <= now < end, so of two adjacent segments only the later one matches at their boundary.
        if (channel != null && currentProgramme == null) {
            val now = System.currentTimeMillis() / 1000L
            val nowOnChannel =
                    updatedRows
                            .find { row ->
                                row.channel.playlistId == channel.playlistId &&
                                        row.channel.streamId == channel.streamId
                            }
                            ?.segments
                            ?.find { now < it.endUnix && it.startUnix <= now }
                            ?.programme
            if (nowOnChannel != null) {
                updatePreview(channel, nowOnChannel)
            }
        }
        // A device counts as a TV through its UI mode or either system feature; only non-TV
        // devices push guide cells to the list controller.
        val uiMode = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTv =
                uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                        packageManager.hasSystemFeature(
                                PackageManager.FEATURE_LEANBACK
                        ) ||
                        packageManager.hasSystemFeature(
                                PackageManager.FEATURE_TELEVISION
                        )
        if (!isTv) {
            channelListController?.updateProgrammes(buildGuideCells(updatedRows))
        }
    }
}
