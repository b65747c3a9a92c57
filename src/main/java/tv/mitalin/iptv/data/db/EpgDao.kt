/*
 * Room data access for stored EPG programme rows and their per-channel source records. Plain
 * queries read schedule windows, now and next slots, catch-up lists, search hits and sports
 * candidates, while reconcileChannel writes through insertAll, updateProgrammes and
 * deleteProgrammes. Expiry can be done page by page with expiryPage, then deleteExpiredIds. Ids
 * shaped tepg:<playlistId>:<channel>:<sourceId> get fallback lookups. When the exact id has no
 * rows, another stored id with the same prefix is found through a half-open string range, and the
 * results are relabelled with the requested id. The timeline fallback also reads and updates
 * ProgrammeCache.sourceIdByPlaylistId.
 */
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

    /**
     * A row that conflicts with an existing key is skipped without error, so the rest of the batch
     * still inserts.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(programmes: List<EpgProgrammeEntity>)

    /**
     * Rows are matched by primary key, and reconcileChannel relies on this by passing incoming
     * values that carry the existing row's id.
     */
    @Update
    suspend fun updateProgrammes(programmes: List<EpgProgrammeEntity>)

    /**
     * reconcileChannel calls this with at most 250 ids at a time, which keeps the number of bound
     * parameters in the IN list small.
     */
    @Query("DELETE FROM epg_programmes WHERE id IN (:ids)")
    suspend fun deleteProgrammes(ids: List<Long>)

    // Upcoming airings only — excludes anything already ended.
    @Query("SELECT MAX(endUnix) FROM epg_programmes WHERE channelTvgId IN (:tvgIds) AND endUnix > :nowUnix GROUP BY channelTvgId")
    suspend fun upcomingScheduleEnds(tvgIds: List<String>, nowUnix: Long): List<Long>

    /**
     * The overlap test is inclusive at both ends, so a programme that ends exactly at fromUnix or
     * starts exactly at toUnix is returned.
     */
    @Query("SELECT * FROM epg_programmes WHERE channelTvgId = :tvgId AND endUnix >= :fromUnix AND startUnix <= :toUnix ORDER BY startUnix ASC")
    suspend fun getTimelineWindow(tvgId: String, fromUnix: Long, toUnix: Long): List<EpgProgrammeEntity>

    /**
     * Same inclusive overlap as getTimelineWindow, but across many channels, sorted by channel and
     * then start, and without the description column.
     */
    @Query("""
        SELECT id, channelTvgId, title, startUnix, endUnix
        FROM epg_programmes
        WHERE channelTvgId IN (:tvgIds) AND endUnix >= :fromUnix AND startUnix <= :toUnix
        ORDER BY channelTvgId, startUnix ASC
    """)
    suspend fun getTimelineProjectionForChannels(tvgIds: List<String>, fromUnix: Long, toUnix: Long): List<EpgTimelineProgramme>

    /**
     * Full-row version of getTimelineProjectionForChannels, with the same filter and order.
     */
    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId IN (:tvgIds) AND endUnix >= :fromUnix AND startUnix <= :toUnix
        ORDER BY channelTvgId, startUnix ASC
    """)
    suspend fun getTimelineWindowForChannels(tvgIds: List<String>, fromUnix: Long, toUnix: Long): List<EpgProgrammeEntity>

    /**
     * Source rows with no logo are left out, so channels without a logo are simply missing from
     * the result.
     */
    @Query("SELECT * FROM epg_channel_sources WHERE channelTvgId IN (:tvgIds) AND logoUrl IS NOT NULL")
    suspend fun channelLogos(tvgIds: List<String>): List<EpgChannelSourceEntity>

    /**
     * A conflicting existing row is replaced instead of kept, so the latest call wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setChannelSource(source: EpgChannelSourceEntity)

    /**
     * Delete a batch of expired programmes by id.
     */
    @Query("DELETE FROM epg_programmes WHERE id IN (:ids) AND endUnix < :cutoffUnix")
    suspend fun deleteExpiredIds(ids: List<Long>, cutoffUnix: Long): Int

    /**
     * One page of (id, endUnix) rows with ids in (afterId, maxId], ordered by id for stable
     * forward pagination; each page holds at most 500 rows.
     */
    @Query("SELECT id, endUnix FROM epg_programmes WHERE id > :afterId AND id <= :maxId ORDER BY id LIMIT 500")
    suspend fun expiryPage(afterId: Long, maxId: Long): List<EpgExpiryRow>

    @Query("DELETE FROM epg_programmes")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM epg_programmes")
    suspend fun countAll(): Int

    /**
     * COALESCE turns the NULL from an empty table into 0, so the non-null Long return always holds
     * a value that can serve as a maxId bound for expiryPage.
     */
    @Query("SELECT COALESCE(MAX(id), 0) FROM epg_programmes")
    suspend fun lastProgrammeId(): Long

    /**
     * The query text sits between two wildcards, so "cup" matches "World Cup Final". Any % or _
     * inside query also act as wildcards, and SQLite LIKE ignores ASCII case by default.
     */
    @Query("""
        SELECT * FROM epg_programmes
        WHERE title LIKE '%' || :query || '%'
        ORDER BY startUnix ASC
        LIMIT :limit
    """)
    suspend fun searchProgrammes(query: String, limit: Int = 250): List<EpgProgrammeEntity>

    /**
     * Looks up a slot by the same (startUnix, endUnix) key that reconcileChannel uses to match
     * rows.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM epg_programmes WHERE channelTvgId = :tvgId AND startUnix = :startUnix AND endUnix = :endUnix)")
    suspend fun hasProgramme(tvgId: String, startUnix: Long, endUnix: Long): Boolean

    // Whether any channel has a programme in progress at [atUnix].
    @Query("SELECT EXISTS(SELECT 1 FROM epg_programmes WHERE endUnix > :atUnix LIMIT 1)")
    suspend fun hasActiveProgrammes(atUnix: Long): Int?

    @Query("SELECT * FROM epg_programmes WHERE id = :id LIMIT 1")
    suspend fun getProgrammeById(id: Long): EpgProgrammeEntity?

    @Query("SELECT DISTINCT channelTvgId FROM epg_programmes")
    suspend fun sportsChannelIds(): List<String>

    /**
     * Returns every channel id in epg_channel_sources, whatever its source or logo.
     */
    @Query("SELECT channelTvgId FROM epg_channel_sources")
    suspend fun sportsSourceChannelIds(): List<String>

    // [likePrefix] is a LIKE pattern, "%" included.
    @Query("SELECT DISTINCT channelTvgId FROM epg_programmes WHERE channelTvgId LIKE :likePrefix AND endUnix > :fromUnix")
    suspend fun futureChannelIds(likePrefix: String, fromUnix: Long): List<String>

    /**
     * [rangeStart, rangeEnd) is a half-open string range. With "tepg:7:" and "tepg:7;" it covers
     * every id starting with "tepg:7:", because ';' sorts right after ':'. The inner join keeps
     * only channels whose source record names sourceId, and DISTINCT folds the many programme rows
     * per channel into one.
     */
    @Query("""
        SELECT DISTINCT p.channelTvgId FROM epg_programmes p
        INNER JOIN epg_channel_sources s ON s.channelTvgId=p.channelTvgId
        WHERE p.channelTvgId >= :rangeStart AND p.channelTvgId < :rangeEnd AND p.endUnix > :fromUnix
        AND s.sourceId = :sourceId
    """)
    suspend fun futureChannelsFromSourceInRange(
        rangeStart: String,
        rangeEnd: String,
        fromUnix: Long,
        sourceId: String,
    ): List<String>

    /**
     * With the left join, channels that have no source record (s.sourceId IS NULL) count as coming
     * from other sources, along with those whose sourceId differs.
     */
    @Query("""
        SELECT DISTINCT p.channelTvgId FROM epg_programmes p
        LEFT JOIN epg_channel_sources s ON s.channelTvgId=p.channelTvgId
        WHERE p.channelTvgId >= :rangeStart AND p.channelTvgId < :rangeEnd AND p.endUnix > :fromUnix
        AND (s.sourceId IS NULL OR s.sourceId<>:sourceId)
    """)
    suspend fun futureChannelsFromOtherSourcesInRange(
        rangeStart: String,
        rangeEnd: String,
        fromUnix: Long,
        sourceId: String,
    ): List<String>

    /**
     * Same filter as futureChannelsFromOtherSourcesInRange, but the channel is chosen with a LIKE
     * pattern instead of a string range.
     */
    @Query("SELECT DISTINCT p.channelTvgId FROM epg_programmes p LEFT JOIN epg_channel_sources s ON s.channelTvgId=p.channelTvgId WHERE p.channelTvgId LIKE :channelPrefix AND p.endUnix>:fromUnix AND (s.sourceId IS NULL OR s.sourceId<>:sourceId)")
    suspend fun futureChannelsFromOtherSources(channelPrefix: String, fromUnix: Long, sourceId: String): List<String>

    /**
     * Returns any one matching id, or null if none. There is no ORDER BY, so which one comes back
     * is not fixed when several match. Passing "tepg:7:" and "tepg:7;" samples an id beginning
     * with "tepg:7:".
     */
    @Query("SELECT channelTvgId FROM epg_programmes WHERE channelTvgId >= :rangeStart AND channelTvgId < :rangeEnd LIMIT 1")
    suspend fun sampleChannelTvgIdInRange(rangeStart: String, rangeEnd: String): String?

    @Query("""
        SELECT id, channelTvgId, title, startUnix, endUnix
        FROM epg_programmes INDEXED BY index_epg_programmes_channel_start_end
        WHERE channelTvgId IN (:tvgIds) AND startUnix < :toUnix AND endUnix > :fromUnix
        ORDER BY channelTvgId, startUnix, endUnix LIMIT :limit
    """)
    /**
     * INDEXED BY makes SQLite use that named index and fail the query if the index does not exist.
     * The overlap here is strict, so a programme ending exactly at fromUnix is excluded, unlike
     * getTimelineWindow.
     */
    suspend fun sportsDiscoveryListings(tvgIds: List<String>, fromUnix: Long, toUnix: Long, limit: Int): List<EpgTimelineProgramme>

    @Query("""
        SELECT id, channelTvgId, title, substr(description,1,1200) AS description, startUnix, endUnix
        FROM epg_programmes INDEXED BY index_epg_programmes_channel_start_end
        WHERE channelTvgId IN (:tvgIds) AND startUnix BETWEEN :fromUnix AND :toUnix
        AND id > :afterId
        AND (instr(lower(title || ' ' || substr(description,1,1200)),lower(:termA))>0
          OR (:termB<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(:termB))>0)
          OR (:termC<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(:termC))>0)
          OR (:termD<>'' AND instr(lower(title || ' ' || substr(description,1,1200)),lower(:termD))>0))
        ORDER BY id LIMIT 200
    """)
    /**
     * Keyset paging: pass the last id of the previous page as afterId to get the next page of up
     * to 200 rows in id order. termA is searched case-insensitively in the title plus the first
     * 1200 description characters. termB to termD only count when non-empty, and the start is
     * matched inclusively in [fromUnix, toUnix].
     */
    suspend fun sportsTimedCandidates(
        tvgIds: List<String>,
        termA: String,
        termB: String,
        termC: String,
        termD: String,
        fromUnix: Long,
        toUnix: Long,
        afterId: Long,
    ): List<SportsProgramme>

    @Query("""
        SELECT id, channelTvgId, title, substr(description,1,1200) AS description, startUnix, endUnix
        FROM epg_programmes WHERE channelTvgId IN (:tvgIds) AND id > :afterId
        AND endUnix > :fromUnix AND startUnix < :toUnix
        AND (startUnix BETWEEN :chunkStart AND :chunkEnd OR instr(title,:titleA)>0 OR instr(description,:descriptionA)>0)
    """)
    /**
     * Rows must strictly overlap (fromUnix, toUnix) and either start within [chunkStart, chunkEnd]
     * or contain titleA in the title or descriptionA in the description. These instr checks are
     * case-sensitive.
     */
    suspend fun sportsMatchCandidates(
        tvgIds: List<String>,
        termA: String,
        termB: String,
        termC: String,
        termD: String,
        fromUnix: Long,
        toUnix: Long,
        chunkStart: Long,
        chunkEnd: Long,
        titleA: String,
        descriptionA: String,
        afterId: Long,
    ): List<SportsProgramme>

    @Query("""
        SELECT * FROM epg_programmes
        WHERE channelTvgId = :channelTvgId AND startUnix <= :atUnix AND endUnix > :atUnix
        LIMIT 1
    """)
    /**
     * The start is inclusive and the end exclusive, so at a boundary the new slot wins. With
     * 20:00–21:00 and 21:00–22:00, asking at 21:00 returns the second.
     */
    suspend fun getNowProgramme(channelTvgId: String, atUnix: Long): EpgProgrammeEntity?

    /**
     * Projects the timeline for [channelIds]. For `tepg:` ids (`tepg:<playlistId>:<channel>:<sourceId>`)
     * that have no programmes, the source id of their playlist is resolved (from the cache, else
     * sampled from the database), the projection is re-queried with that source id and the
     * results are mapped back to the requested ids.
     */
    @Transaction
    suspend fun getTimelineProjectionForChannelsWithFallback(channelIds: List<String>, fromUnix: Long, toUnix: Long): List<EpgTimelineProgramme> {
        // An empty list returns at once, so no query is built with an empty IN list.
        if (channelIds.isEmpty()) return emptyList()
        val direct = getTimelineProjectionForChannels(channelIds, fromUnix, toUnix)
        // Channels that got at least one row directly. Only tepg: ids outside this set are
        // retried, and other ids with no rows stay absent.
        val coveredIds = direct.mapTo(HashSet()) { it.channelTvgId }
        val missingTepgIds = channelIds.filter { it.startsWith("tepg:") && it !in coveredIds }
        if (missingTepgIds.isEmpty()) return direct

        // A LinkedHashMap keeps playlists in first-seen order, so fallback rows are appended in a
        // stable order.
        val missingByPlaylistId = LinkedHashMap<String, MutableList<String>>()
        for (tvgId in missingTepgIds) {
            // "tepg:7:bbc1:src2" splits into four parts, with playlist "7" and source "src2". Ids
            // with any other part count, such as a channel containing ':', are skipped.
            val parts = tvgId.split(':')
            if (parts.size == 4) {
                missingByPlaylistId.getOrPut(parts[1]) { ArrayList() }.add(tvgId)
            }
        }
        if (missingByPlaylistId.isEmpty()) return direct

        // Created only when some remap yields rows. It stays null otherwise, and direct is then
        // returned unchanged.
        var remapped: MutableList<EpgTimelineProgramme>? = null
        for ((playlistId, tvgIds) in missingByPlaylistId) {
            // The group's original source comes from its first id. Ids in the group ending in
            // another source fail the endsWith check below and are queried unchanged.
            val originalSource = tvgIds.first().split(':')[3]
            var sourceId: String? = ProgrammeCache.sourceIdByPlaylistId[playlistId]
            val wasCached = sourceId != null
            if (sourceId == null) {
                val startedAt = SystemClock.elapsedRealtime()
                // For playlist "7", a sampled "tepg:7:news:src5" gives "src5". An id with no ':'
                // yields "", which takeIf turns into null.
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
            // With no known source, or only the source already queried, a re-query could add
            // nothing, so this playlist is skipped.
            if (sourceId == null || sourceId == originalSource) continue

            // Remapped id -> requested id
            val keyReplacements = HashMap<String, String>(tvgIds.size)
            // With sourceId "src5", "tepg:7:bbc1:src2" becomes "tepg:7:bbc1:src5", and
            // keyReplacements remembers the way back.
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
            // A source that was just sampled has already been read from the database, so only a
            // cached value is checked again when it finds nothing.
            if (projected.isEmpty() && wasCached) {
                // The cached source id may be stale; sample the playlist's source again.
                val startedAt = SystemClock.elapsedRealtime()
                val sampledSource = sampleChannelTvgIdInRange("tepg:$playlistId:", "tepg:$playlistId;")
                    ?.substringAfterLast(':', "")
                    ?.takeIf { it.isNotEmpty() }
                // The retry only happens with a source that differs from both ids already tried.
                if (sampledSource != null && sampledSource != sourceId && sampledSource != originalSource) {
                    if (playlistId.isNotBlank() && sampledSource.isNotBlank()) {
                        ProgrammeCache.sourceIdByPlaylistId[playlistId] = sampledSource
                    }
                    // Clears the first attempt's mappings, so they cannot relabel rows from the
                    // retry.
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
                // Rows from remapped ids get their requested id back. Rows from ids that were not
                // remapped keep their own.
                val restored = projected.map { projection ->
                    keyReplacements[projection.channelTvgId]?.let { projection.copy(channelTvgId = it) }
                        ?: projection
                }
                val collected = remapped ?: ArrayList<EpgTimelineProgramme>(restored.size).also { remapped = it }
                collected.addAll(restored)
            }
        }
        val extra = remapped ?: return direct
        // When direct is empty, the fallback list is returned as is, with no concatenation.
        // Otherwise direct rows come first, then fallback rows per playlist, not sorted by channel
        // overall.
        if (direct.isEmpty()) return extra
        return direct + extra
    }

    @Transaction
    suspend fun getNowProgrammeWithFallback(channelTvgId: String, atUnix: Long): EpgProgrammeEntity? {
        // An exact match returns right away. Only tepg: ids go on to the sibling lookup.
        getNowProgramme(channelTvgId, atUnix)?.let { return it }
        if (!channelTvgId.startsWith("tepg:")) return null
        // "tepg:7:bbc1:src2" gives base "tepg:7:bbc1", and the range ["tepg:7:bbc1:",
        // "tepg:7:bbc1;") samples a sibling with any source. The result is copied with the
        // requested id so the caller sees the id it asked for.
        val base = channelTvgId.substringBeforeLast(':')
        val sampledTvgId = sampleChannelTvgIdInRange("$base:", "$base;")
        // If the sample is the requested id itself, it has already been queried, so the lookup
        // ends with null.
        if (sampledTvgId == null || sampledTvgId == channelTvgId) return null
        return getNowProgramme(sampledTvgId, atUnix)
            ?.copy(channelTvgId = channelTvgId)
    }

    @Transaction
    suspend fun getNextProgrammeWithFallback(channelTvgId: String, atUnix: Long): EpgProgrammeEntity? {
        // Same sibling fallback as getNowProgrammeWithFallback, applied to the next programme.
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
    /**
     * The start must be strictly after atUnix. A programme starting exactly at atUnix is what
     * getNowProgramme returns, not this method.
     */
    suspend fun getNextProgramme(channelTvgId: String, atUnix: Long): EpgProgrammeEntity?

    @Query("""SELECT id, channelTvgId, title, startUnix, endUnix FROM epg_programmes
        WHERE channelTvgId = :channelTvgId AND startUnix >= :startFromUnix AND startUnix < :startToUnix
        ORDER BY startUnix DESC LIMIT :limit""")
    /**
     * Start range is half-open [startFromUnix, startToUnix), newest first, capped at limit rows.
     */
    suspend fun getCatchupHistory(channelTvgId: String, startFromUnix: Long, startToUnix: Long, limit: Int = 1500): List<EpgTimelineProgramme>

    @Query("""SELECT id, channelTvgId, title, startUnix, endUnix FROM epg_programmes
        WHERE channelTvgId = :channelTvgId AND startUnix >= :fromUnix AND startUnix <= :toUnix
        ORDER BY startUnix ASC LIMIT :limit""")
    /**
     * Start range is inclusive at both ends, oldest first, capped at limit rows.
     */
    suspend fun getUpcomingGuide(channelTvgId: String, fromUnix: Long, toUnix: Long, limit: Int = 1500): List<EpgTimelineProgramme>

    /**
     * Diff-replacement for a channel's schedule within the time range covered by [parsed]: inserts
     * slots (keyed by startUnix,endUnix) that don't exist yet, updates slots whose title or
     * description changed, and deletes existing slots that haven't ended by [nowUnix] and are no
     * longer present. All writes are chunked in batches of 250. Returns the number of deleted,
     * updated and inserted rows.
     */
    @Transaction
    suspend fun reconcileChannel(tvgId: String, parsed: List<EpgProgrammeEntity>, nowUnix: Long): Int {
        // An empty list gives no window to reconcile, so nothing changes and 0 is returned.
        if (parsed.isEmpty()) return 0
        // The window runs from the earliest incoming start to the latest incoming end. Slots
        // 10:00–11:00 and 11:00–12:30 give a window of 10:00–12:30.
        val groupFrom = parsed.minOf { it.startUnix }
        val groupTo = parsed.maxOf { it.endUnix }
        val existing = getTimelineWindow(tvgId, groupFrom, groupTo)
        // If several rows share a (start, end) key, associateBy keeps the last one for that key.
        val existingByKey = existing.associateBy { it.startUnix to it.endUnix }
        val incomingByKey = parsed.associateBy { it.startUnix to it.endUnix }

        val toInsert = mutableListOf<EpgProgrammeEntity>()
        val toUpdate = mutableListOf<EpgProgrammeEntity>()
        for ((key, incoming) in incomingByKey) {
            val existingRow = existingByKey[key]
            when {
                // Resetting id to 0 keeps an insert from carrying over an id that came with the
                // parsed data.
                existingRow == null -> toInsert += incoming.copy(id = 0)
                // Only title and description are compared. A changed row is written over the
                // existing row's id, so that id stays the same.
                existingRow.title != incoming.title || existingRow.description != incoming.description ->
                    toUpdate += incoming.copy(id = existingRow.id)
                // Unchanged — leave untouched
            }
        }
        // The strict overlap leaves rows that only touch the window edges alone, such as one
        // ending exactly at groupFrom. Rows that ended by nowUnix are kept, even if the feed
        // dropped them.
        val toDelete = existing
            .filter { it.endUnix > nowUnix && it.startUnix < groupTo && it.endUnix > groupFrom }
            .filter { it.startUnix to it.endUnix !in incomingByKey }
            .map { it.id }

        // Deletes run first, then updates, then inserts, 250 rows per call, all in one
        // transaction. A failure in any batch therefore rolls back the whole reconcile.
        toDelete.chunked(250).forEach { deleteProgrammes(it) }
        toUpdate.chunked(250).forEach { updateProgrammes(it) }
        toInsert.chunked(250).forEach { insertAll(it) }
        // 2 deleted, 1 updated and 3 inserted return 6, while unchanged slots add nothing.
        return toDelete.size + toUpdate.size + toInsert.size
    }

    /**
     * Removes rows from `epg_channel_sources` for channels that no longer have any programmes.
     */
    @Query("DELETE FROM epg_channel_sources WHERE NOT EXISTS (SELECT 1 FROM epg_programmes p WHERE p.channelTvgId=epg_channel_sources.channelTvgId)")
    suspend fun pruneChannelSources()
}
