package tv.mitalin.iptv.data.db

import android.os.SystemClock
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import tv.mitalin.iptv.data.ProgrammeCache

@Dao
interface EpgDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(programmes: List<EpgProgrammeEntity>)

    @Update
    suspend fun updateProgrammes(programmes: List<EpgProgrammeEntity>)

    @Query("DELETE FROM epg_programmes WHERE id IN (:ids)")
    suspend fun deleteProgrammes(ids: List<Long>)

    // Upcoming airings only — excludes anything already ended.
    @Query("SELECT endUnix FROM epg_programmes WHERE channelTvgId IN (:tvgIds) AND endUnix > :nowUnix ORDER BY id")
    suspend fun upcomingScheduleEnds(tvgIds: List<String>, nowUnix: Long): List<Long>

    @Query("SELECT * FROM epg_programmes WHERE channelTvgId = :tvgId AND startUnix < :toUnix AND endUnix > :fromUnix ORDER BY id")
    suspend fun getTimelineWindow(tvgId: String, fromUnix: Long, toUnix: Long): List<EpgProgrammeEntity>

    @Query("""
        SELECT p.id, p.channelTvgId, p.title, p.startUnix, p.endUnix
        FROM epg_programmes p
        WHERE p.channelTvgId IN (:tvgIds) AND p.startUnix < :toUnix AND p.endUnix > :fromUnix
        ORDER BY p.channelTvgId, p.startUnix
    """)
    suspend fun getTimelineProjectionForChannels(tvgIds: List<String>, fromUnix: Long, toUnix: Long): List<EpgTimelineProgramme>

    @Query("""
        SELECT p.id, p.channelTvgId, p.title, p.startUnix, p.endUnix
        FROM epg_programmes p
        WHERE p.channelTvgId IN (:tvgIds) AND p.startUnix < :toUnix AND p.endUnix > :fromUnix
        ORDER BY p.channelTvgId, p.startUnix
    """)
    suspend fun getTimelineWindowForChannels(tvgIds: List<String>, fromUnix: Long, toUnix: Long): List<EpgTimelineProgramme>

    @Query("SELECT channelTvgId, iconUrl AS logoUrl FROM channel_logos WHERE channelTvgId IN (:tvgIds)")
    suspend fun channelLogos(tvgIds: List<String>): List<ChannelLogo>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setChannelSource(source: EpgChannelSourceEntity)

    /**
     * Delete a batch of expired programmes by id.
     */
    @Query("DELETE FROM epg_programmes WHERE id IN (:ids) AND endUnix < :cutoffUnix")
    suspend fun deleteExpiredIds(ids: List<Long>, cutoffUnix: Long): Int

    /**
     * Paginated listing of programmes that ended before [cutoffUnix], ordered by id for stable
     * forward pagination — keeps each query bounded to 250 rows.
     */
    @Query("SELECT id FROM epg_programmes WHERE endUnix < :cutoffUnix ORDER BY id LIMIT :offset, 250")
    suspend fun expiryPage(cutoffUnix: Long, offset: Long): List<Long>

    @Query("DELETE FROM epg_programmes")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM epg_programmes")
    suspend fun countAll(): Int

    @Query("SELECT MAX(id) FROM epg_programmes")
    suspend fun lastProgrammeId(): Long?

    @Query("""
        SELECT p.id, p.channelTvgId, p.title, p.description, p.startUnix, p.endUnix,
               COALESCE(l.iconUrl, '') AS channelLogoUrl
        FROM epg_programmes p
        LEFT JOIN channel_logos l ON l.channelTvgId = p.channelTvgId
        WHERE p.channelTvgId != ''
          AND (p.title LIKE '%' || :query || '%' OR p.description LIKE '%' || :query || '%')
        LIMIT :limit
    """)
    suspend fun searchProgrammes(query: String, limit: Int = 250): List<ProgrammeRow>

    @Query("SELECT 1 FROM epg_programmes WHERE channelTvgId = :tvgId AND startUnix < :toUnix AND endUnix > :fromUnix LIMIT 1")
    suspend fun hasProgramme(tvgId: String, fromUnix: Long, toUnix: Long): Int?

    // Whether any channel has a programme in progress at [atUnix].
    @Query("SELECT 1 FROM epg_programmes WHERE startUnix <= :atUnix AND endUnix > :atUnix LIMIT 1")
    suspend fun hasActiveProgrammes(atUnix: Long): Int?

    @Query("SELECT * FROM epg_programmes WHERE id = :id")
    suspend fun getProgrammeById(id: Long): EpgProgrammeEntity?

    @Query("""
        SELECT DISTINCT channelTvgId FROM epg_programmes
        WHERE startUnix <= strftime('%s','now') AND endUnix > strftime('%s','now')
          AND channelTvgId != ''
        ORDER BY channelTvgId
    """)
    suspend fun sportsChannelIds(): List<String>

    @Query("""
        SELECT DISTINCT channelTvgId FROM epg_programmes
        WHERE channelTvgId LIKE 'tepg:%'
    """)
    suspend fun sportsSourceChannelIds(): List<String>

    @Query("""
        SELECT DISTINCT channelTvgId FROM epg_programmes
        WHERE channelTvgId LIKE :channelPrefix || '%'
          AND endUnix > :fromUnix
        ORDER BY channelTvgId
    """)
    suspend fun futureChannelIds(channelPrefix: String, fromUnix: Long): List<String>

    @Query("""
        SELECT DISTINCT channelTvgId FROM epg_programmes
        WHERE channelTvgId >= :rangeStart AND channelTvgId < :rangeEnd
          AND channelTvgId LIKE '%:' || :sourceId
          AND endUnix > :fromUnix
        ORDER BY channelTvgId
    """)
    suspend fun futureChannelsFromSourceInRange(
        rangeStart: String,
        rangeEnd: String,
        fromUnix: Long,
        sourceId: String,
    ): List<String>

    @Query("""
        SELECT DISTINCT channelTvgId FROM epg_programmes
        WHERE channelTvgId >= :rangeStart AND channelTvgId < :rangeEnd
          AND channelTvgId NOT LIKE '%:' || :sourceId
          AND endUnix > :fromUnix
        ORDER BY channelTvgId
    """)
    suspend fun futureChannelsFromOtherSourcesInRange(
        rangeStart: String,
        rangeEnd: String,
        fromUnix: Long,
        sourceId: String,
    ): List<String>

    @Query("""
        SELECT DISTINCT channelTvgId FROM epg_programmes
        WHERE channelTvgId LIKE :channelPrefix || '%'
          AND channelTvgId NOT LIKE '%:' || :sourceId
          AND endUnix > :fromUnix
        ORDER BY channelTvgId
    """)
    suspend fun futureChannelsFromOtherSources(channelPrefix: String, fromUnix: Long, sourceId: String): List<String>

    @Query("""
        SELECT COALESCE(
            (SELECT channelTvgId FROM epg_programmes
             WHERE channelTvgId >= :rangeStart AND channelTvgId < :rangeEnd
             ORDER BY CASE WHEN endUnix > strftime('%s','now') THEN 0 ELSE 1 END,
                      startUnix LIMIT 1),
            (SELECT channelTvgId FROM channel_logos
             WHERE channelTvgId >= :rangeStart AND channelTvgId < :rangeEnd LIMIT 1)
        )
    """)
    suspend fun sampleChannelTvgIdInRange(rangeStart: String, rangeEnd: String): String?

    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId IN (:tvgIds)
          AND startUnix < :toUnix AND endUnix > :fromUnix
        ORDER BY channelTvgId, startUnix
        LIMIT :limit
    """)
    suspend fun sportsDiscoveryListings(tvgIds: List<String>, fromUnix: Long, toUnix: Long, limit: Int): List<EpgProgrammeEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId IN (:tvgIds)
          AND startUnix < :toUnix AND endUnix > :fromUnix
          AND (LOWER(title) LIKE :titlePattern OR LOWER(title) LIKE :altTitlePattern)
          AND LOWER(title || ' ' || COALESCE(description, '')) LIKE :keywordPattern
          AND LOWER(title) NOT LIKE :excludePattern
        ORDER BY ABS((endUnix - startUnix) - :durationUnix) ASC
    """)
    suspend fun sportsTimedCandidates(
        tvgIds: List<String>,
        titlePattern: String,
        altTitlePattern: String,
        keywordPattern: String,
        excludePattern: String,
        fromUnix: Long,
        toUnix: Long,
        durationUnix: Long,
    ): List<EpgProgrammeEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId IN (:tvgIds)
          AND startUnix BETWEEN :windowStartUnix AND :windowEndUnix
          AND startUnix < :toUnix AND endUnix > :fromUnix
          AND ((LOWER(title) LIKE :homePattern AND LOWER(title) LIKE :awayPattern)
            OR (LOWER(title) LIKE :homeAltPattern AND LOWER(title) LIKE :awayAltPattern))
          AND LOWER(title || ' ' || COALESCE(description, '')) LIKE :keywordPattern
          AND LOWER(title) NOT LIKE :excludePattern
        ORDER BY ABS(startUnix - :anchorUnix) ASC
    """)
    suspend fun sportsMatchCandidates(
        tvgIds: List<String>,
        homePattern: String,
        awayPattern: String,
        homeAltPattern: String,
        awayAltPattern: String,
        fromUnix: Long,
        toUnix: Long,
        windowStartUnix: Long,
        windowEndUnix: Long,
        keywordPattern: String,
        excludePattern: String,
        anchorUnix: Long,
    ): List<EpgProgrammeEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId = :channelTvgId AND startUnix <= :atUnix AND endUnix > :atUnix
        LIMIT 1
    """)
    suspend fun getNowProgramme(channelTvgId: String, atUnix: Long): EpgProgrammeEntity?

    /**
     * Projects the timeline for [channelIds]. For `tepg:` ids (`tepg:<playlistId>:<channel>:<sourceId>`)
     * that have no programmes, the source id of their playlist is resolved (from the cache, else
     * sampled from the database), the projection is re-queried with that source id and the
     * results are mapped back to the requested ids.
     */
    @Transaction
    suspend fun getTimelineProjectionForChannelsWithFallback(channelIds: List<String>, fromUnix: Long, toUnix: Long): List<EpgTimelineProgramme> {
        if (channelIds.isEmpty()) return emptyList()
        val direct = getTimelineProjectionForChannels(channelIds, fromUnix, toUnix)
        val coveredIds = direct.mapTo(HashSet()) { it.channelTvgId }
        val missingTepgIds = channelIds.filter { it.startsWith("tepg:") && it !in coveredIds }
        if (missingTepgIds.isEmpty()) return direct

        val missingByPlaylistId = LinkedHashMap<String, MutableList<String>>()
        for (tvgId in missingTepgIds) {
            val parts = tvgId.split(':')
            if (parts.size == 4) {
                missingByPlaylistId.getOrPut(parts[1]) { ArrayList() }.add(tvgId)
            }
        }
        if (missingByPlaylistId.isEmpty()) return direct

        var remapped: MutableList<EpgTimelineProgramme>? = null
        for ((playlistId, tvgIds) in missingByPlaylistId) {
            val originalSource = tvgIds.first().split(':')[3]
            var sourceId: String? = ProgrammeCache.sourceIdByPlaylistId[playlistId]
            val wasCached = sourceId != null
            if (sourceId == null) {
                val startedAt = SystemClock.elapsedRealtime()
                val sampledSource = sampleChannelTvgIdInRange("tepg:$playlistId:", "tepg:$playlistId;")
                    ?.substringAfterLast(':', "")
                    ?.takeIf { it.isNotEmpty() }
                if (sampledSource != null) {
                    if (playlistId.isNotBlank() && sampledSource.isNotBlank()) {
                        ProgrammeCache.sourceIdByPlaylistId[playlistId] = sampledSource
                    }
                    sourceId = sampledSource
                }
            }
            if (sourceId == null || sourceId == originalSource) continue

            // Remapped id -> requested id
            val keyReplacements = HashMap<String, String>(tvgIds.size)
            val remappedIds = tvgIds.map { tvgId ->
                if (tvgId.startsWith("tepg:$playlistId:") && tvgId.endsWith(":$originalSource")) {
                    val remappedKey = tvgId.substringBeforeLast(':') + ":" + sourceId
                    keyReplacements[remappedKey] = tvgId
                    remappedKey
                } else {
                    tvgId
                }
            }
            var projected = getTimelineProjectionForChannels(remappedIds, fromUnix, toUnix)
            if (projected.isEmpty() && wasCached) {
                // The cached source id may be stale; sample the playlist's source again.
                val startedAt = SystemClock.elapsedRealtime()
                val sampledSource = sampleChannelTvgIdInRange("tepg:$playlistId:", "tepg:$playlistId;")
                    ?.substringAfterLast(':', "")
                    ?.takeIf { it.isNotEmpty() }
                if (sampledSource != null && sampledSource != sourceId && sampledSource != originalSource) {
                    if (playlistId.isNotBlank() && sampledSource.isNotBlank()) {
                        ProgrammeCache.sourceIdByPlaylistId[playlistId] = sampledSource
                    }
                    keyReplacements.clear()
                    val retriedIds = tvgIds.map { tvgId ->
                        if (tvgId.startsWith("tepg:$playlistId:") && tvgId.endsWith(":$originalSource")) {
                            val remappedKey = tvgId.substringBeforeLast(':') + ":" + sampledSource
                            keyReplacements[remappedKey] = tvgId
                            remappedKey
                        } else {
                            tvgId
                        }
                    }
                    projected = getTimelineProjectionForChannels(retriedIds, fromUnix, toUnix)
                }
            }
            if (projected.isNotEmpty()) {
                val restored = projected.map { projection ->
                    keyReplacements[projection.channelTvgId]?.let { projection.copy(channelTvgId = it) }
                        ?: projection
                }
                val collected = remapped ?: ArrayList<EpgTimelineProgramme>(restored.size).also { remapped = it }
                collected.addAll(restored)
            }
        }
        val extra = remapped ?: return direct
        if (direct.isEmpty()) return extra
        return direct + extra
    }

    @Transaction
    suspend fun getNowProgrammeWithFallback(channelTvgId: String, atUnix: Long): EpgProgrammeEntity? {
        getNowProgramme(channelTvgId, atUnix)?.let { return it }
        if (!channelTvgId.startsWith("tepg:")) return null
        val base = channelTvgId.substringBeforeLast(':')
        val sampledTvgId = sampleChannelTvgIdInRange("$base:", "$base;")
        if (sampledTvgId == null || sampledTvgId == channelTvgId) return null
        return getNowProgramme(sampledTvgId, atUnix)
            ?.copy(channelTvgId = channelTvgId)
    }

    @Transaction
    suspend fun getNextProgrammeWithFallback(channelTvgId: String, atUnix: Long): EpgProgrammeEntity? {
        getNextProgramme(channelTvgId, atUnix)?.let { return it }
        if (!channelTvgId.startsWith("tepg:")) return null
        val base = channelTvgId.substringBeforeLast(':')
        val sampledTvgId = sampleChannelTvgIdInRange("$base:", "$base;")
        if (sampledTvgId == null || sampledTvgId == channelTvgId) return null
        return getNextProgramme(sampledTvgId, atUnix)
            ?.copy(channelTvgId = channelTvgId)
    }

    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId = :channelTvgId AND startUnix > :atUnix
        ORDER BY startUnix ASC LIMIT 1
    """)
    suspend fun getNextProgramme(channelTvgId: String, atUnix: Long): EpgProgrammeEntity?

    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId = :channelTvgId AND endUnix >= :windowUnix AND startUnix <= :fromUnix
        ORDER BY endUnix ASC LIMIT :limit
    """)
    suspend fun getCatchupHistory(channelTvgId: String, windowUnix: Long, fromUnix: Long, limit: Int = 1500): List<EpgProgrammeEntity>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId = :channelTvgId AND startUnix >= :fromUnix AND startUnix < :toUnix
        ORDER BY startUnix ASC LIMIT :limit
    """)
    suspend fun getUpcomingGuide(channelTvgId: String, fromUnix: Long, toUnix: Long, limit: Int = 1500): List<EpgProgrammeEntity>

    /**
     * Diff-replacement for a channel's schedule within the time range covered by [parsed]: inserts
     * slots (keyed by startUnix,endUnix) that don't exist yet, updates slots whose title or
     * description changed, and deletes existing slots that haven't ended by [nowUnix] and are no
     * longer present. All writes are chunked in batches of 250. Returns the number of deleted,
     * updated and inserted rows.
     */
    @Transaction
    suspend fun reconcileChannel(tvgId: String, parsed: List<EpgProgrammeEntity>, nowUnix: Long): Int {
        if (parsed.isEmpty()) return 0
        val groupFrom = parsed.minOf { it.startUnix }
        val groupTo = parsed.maxOf { it.endUnix }
        val existing = getTimelineWindow(tvgId, groupFrom, groupTo)
        val existingByKey = existing.associateBy { it.startUnix to it.endUnix }
        val incomingByKey = parsed.associateBy { it.startUnix to it.endUnix }

        val toInsert = mutableListOf<EpgProgrammeEntity>()
        val toUpdate = mutableListOf<EpgProgrammeEntity>()
        for ((key, incoming) in incomingByKey) {
            val existingRow = existingByKey[key]
            when {
                existingRow == null -> toInsert += incoming.copy(id = 0)
                existingRow.title != incoming.title || existingRow.description != incoming.description ->
                    toUpdate += incoming.copy(id = existingRow.id)
                // Unchanged — leave untouched
            }
        }
        val toDelete = existing
            .filter { it.endUnix > nowUnix && it.startUnix < groupTo && it.endUnix > groupFrom }
            .filter { it.startUnix to it.endUnix !in incomingByKey }
            .map { it.id }

        toDelete.chunked(250).forEach { deleteProgrammes(it) }
        toUpdate.chunked(250).forEach { updateProgrammes(it) }
        toInsert.chunked(250).forEach { insertAll(it) }
        return toDelete.size + toUpdate.size + toInsert.size
    }

    /**
     * Removes rows from `channel_sources` for channels that no longer have any programmes.
     */
    @Query("""
        DELETE FROM channel_sources
        WHERE channelTvgId NOT IN (
          SELECT DISTINCT channelTvgId FROM epg_programmes
        )
    """)
    suspend fun pruneChannelSources(): Int
}
