/*
 * Finds channels across the active live playlists whose names match a query and turns them into
 * logo candidates. load() gathers the shared filters once (blocked, hidden and renamed streams,
 * PIN-locked categories, parental policy, name prefixes and suffixes) and builds the search
 * tokens. It then runs collectChannels for each visible playlist, with at most four running at a
 * time. Each collectChannels call reads channels from the in-memory ChannelCache when it is valid
 * and otherwise from the catalogue cache file, feeding every channel to tryAddChannel.
 * tryAddChannel filters and scores each channel and keeps the best one per logo key, and load()
 * merges these per-playlist maps and returns the top 60.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.os.SystemClock
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Searches the active live playlists in parallel for channels matching a query and
 * collects the best-scoring candidates, keyed by their logo URL.
 */
class ChannelListLoader(
    private val context: Context,
    private val query: String,
    private val fallbackQuery: String,
    private val playlistId: Long,
    private val resultLimit: Int
) {

    /**
     * Returns an empty list when the active parental policy does not allow live content. Otherwise
     * it returns at most 60 candidates, ordered by descending score, then with candidates from the
     * playlistId playlist first, then by lowercase channel name.
     */
    suspend fun load(): List<LogoCandidate> {
        val parentalPolicy = ParentalControl(context).activePolicy()
        if (!parentalPolicy.live) return emptyList()

        SystemClock.elapsedRealtime()
        val lockedIds = ParentalPinStore(context).getLockedCategoryIdsSet()
        val noiseSet: Set<String> = ChannelNameMatcher.noiseWords

        // The copied id sets are reused for as long as the preferences return the same set instance.
        val blockedRaw: Set<String> = context.getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
            .getStringSet("blocked_stream_ids", emptySet()) ?: emptySet()
        // blockedIds is passed to indexNumericPairs, which yields a map from playlist id to stream
        // ids; collectChannels looks up one playlist's set in it.
        val blockedIds = ChannelStateStore.blockedCache?.takeIf { it.raw === blockedRaw }?.value
            ?: blockedRaw.toSet().also { ChannelStateStore.blockedCache = CachedIds(blockedRaw, it) }
        val blockedByPlaylist = ChannelNameMatcher.indexNumericPairs(blockedIds)

        val hiddenRaw: Set<String> = context.getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
            .getStringSet("hidden_stream_ids", emptySet()) ?: emptySet()
        val hiddenIds = ChannelStateStore.hiddenCache?.takeIf { it.raw === hiddenRaw }?.value
            ?: hiddenRaw.toSet().also { ChannelStateStore.hiddenCache = CachedIds(hiddenRaw, it) }
        val hiddenByPlaylist = ChannelNameMatcher.indexNumericPairs(hiddenIds)

        // Custom names are stored under "<playlistId>-<streamId>" keys.
        val storedNames = context.getSharedPreferences("channel_names", Context.MODE_PRIVATE).all
        // Example: key "12-345" has its last '-' at index 2 and gives playlist 12, stream 345.
        // Keys with no '-', a '-' at either end, a non-numeric part or a non-String value are
        // skipped.
        val customNames: Map<Long, Map<Int, String>> = if (storedNames.isEmpty()) {
            emptyMap()
        } else {
            val namesByPlaylist = HashMap<Long, HashMap<Int, String>>()
            for ((key, value) in storedNames) {
                val customName = value as? String ?: continue
                val separator = key.lastIndexOf('-')
                if (separator > 0 && separator < key.length - 1) {
                    val ownerId = key.substring(0, separator).toLongOrNull() ?: continue
                    val streamId = key.substring(separator + 1).toIntOrNull() ?: continue
                    namesByPlaylist.getOrPut(ownerId) { HashMap() }[streamId] = customName
                }
            }
            namesByPlaylist
        }

        // When no groups are blocked, tryAddChannel skips the per-channel parentalPolicy.blocks
        // lookup entirely.
        val policyRestrictsEnabled = parentalPolicy.blockedGroups.isNotEmpty()
        val nameCache = CatalogueCache(context)
        // With memory saver on, the cache is null, so collectChannels always reads the catalogue
        // file.
        val memoryCache = if (context.getSharedPreferences("memory_saver", Context.MODE_PRIVATE)
                .getBoolean("memory_saver_enabled", false)
        ) null else ChannelCache.getInstance(context)
        val displaySettings = AppearanceSettings(context)
        val prefixes = displaySettings.getChannelNamePrefixes()
        val suffixes = displaySettings.getChannelNameSuffixes()
        // A blank query falls back to fallbackQuery after it is cleaned with the display prefixes
        // and suffixes.
        val expandedQuery = query.trim().let {
            if (it.isBlank()) ChannelNameMatcher.cleanChannelName(fallbackQuery, prefixes, suffixes) else it
        }
        val searchTokens = ChannelNameMatcher.tokenize(expandedQuery)
        val filteredTokens = searchTokens.filter { it !in noiseSet }
        // Noise words are dropped unless every token is one; in that case all tokens are kept so
        // the search still has something to match.
        val effectiveTokens = if (filteredTokens.isEmpty()) searchTokens else filteredTokens
        // No byte patterns are built when there are no tokens, when any token is "and", or when
        // any token contains a non-ASCII character. tryAddChannel also accepts '&' for "and", and
        // a non-ASCII token cannot be encoded as US-ASCII bytes.
        val bytePatterns = if (effectiveTokens.isEmpty()
            || effectiveTokens.contains("and")
            || effectiveTokens.any { token -> token.any { it.code >= 128 } }
        ) {
            emptyList()
        } else {
            effectiveTokens.map { token -> token.toByteArray(Charsets.US_ASCII) }
        }
        val normalizedQuery = ChannelNameMatcher.normalizeWords(expandedQuery)
        val playlistRepository = ProfileRepository(context)
        val playlistDao = AppDatabase.getInstance(context).playlistDao()
        val playlists = playlistDao.getActivePlaylists()
        // Only playlists whose settings include live TV are searched. The stable sort moves the
        // playlistId playlist to the front (false sorts before true) and leaves the others in
        // their returned order.
        val hostOrdered = playlistRepository.getLivePlaylists(playlists)
            .filter { hostVisible(context, it.id) }
            .sortedWith(compareBy<PlaylistEntity> { it.id != playlistId })
        // The semaphore lets at most four playlists be scanned at once. collectChannels is not
        // suspending, so each permit stays held until that playlist's scan finishes.
        // isSearchActive reads the async coroutine's isActive, which lets the scan stop once the
        // scope is cancelled.
        val semaphore = Semaphore(4)
        val finalResults = coroutineScope {
            hostOrdered.map { playlist ->
                async {
                    semaphore.withPermit {
                        collectChannels(
                            playlist = playlist,
                            playlistId = playlistId,
                            context = context,
                            blockedByPlaylist = blockedByPlaylist,
                            hiddenByPlaylist = hiddenByPlaylist,
                            customNames = customNames,
                            parentalPolicy = parentalPolicy,
                            maxResults = 60,
                            cache = memoryCache,
                            searchTokens = effectiveTokens,
                            nameCache = nameCache,
                            searchPatterns = bytePatterns,
                            excludedStreamId = resultLimit,
                            lockedIds = lockedIds,
                            policyRestrictsEnabled = policyRestrictsEnabled,
                            prefixes = prefixes,
                            suffixes = suffixes,
                            normalizedQuery = normalizedQuery,
                            fullTokens = searchTokens,
                            maxPerPlaylist = 240,
                            isSearchActive = { isActive }
                        )
                    }
                }
            }.awaitAll()
        }

        // A logo key can come from several playlists, so the per-playlist maps are merged into one
        // entry per key.
        val candidates = LinkedHashMap<String, LogoCandidate>(120)
        for (result in finalResults) {
            for ((key, newCandidate) in result) {
                val existing = candidates[key]
                if (existing != null) {
                    // A higher score wins. On equal scores a candidate from another playlist
                    // replaces one from the playlistId playlist. When both scores and origins
                    // match, the alphabetically smaller lowercase name wins, so the result does
                    // not depend on which playlist finished first.
                    val isBetter = if (newCandidate.score != existing.score) {
                        newCandidate.score > existing.score
                    } else if (newCandidate.isOtherPlaylist != existing.isOtherPlaylist) {
                        newCandidate.isOtherPlaylist
                    } else {
                        newCandidate.channelName.lowercase(Locale.ROOT) <
                            existing.channelName.lowercase(Locale.ROOT)
                    }
                    if (!isBetter) continue
                }
                candidates[key] = newCandidate
            }
        }

        return candidates.values
            .sortedWith(
                compareByDescending<LogoCandidate> { it.score }
                    .thenBy { it.isOtherPlaylist }
                    .thenBy { it.channelName.lowercase(Locale.ROOT) }
            )
            .take(60)
    }

    /**
     * The helpers hold no state of their own. Everything a scan uses, including the results map
     * and threshold, is passed in per playlist.
     */
    companion object {

        /**
         * Scores one channel and records it under its logo key.
         * Returns false once the search is no longer active.
         */
        private fun tryAddChannel(
            isSearchActive: () -> Boolean,
            localizedNames: Map<Int, String>?,
            searchTokens: List<String>,
            excludedStreamId: Int,
            playlist: PlaylistEntity,
            playlistId: Long,
            blockedStreamIds: Set<Int>,
            hiddenStreamIds: Set<Int>,
            settings: PlaylistSettingsManager.PlaylistSettings,
            lockedIds: Set<String>,
            policyRestrictsEnabled: Boolean,
            parentalPolicy: ParentalPolicy,
            prefixes: List<String>,
            suffixes: List<String>,
            normalizedQuery: String,
            fullTokens: List<String>,
            isOtherPlaylist: Boolean,
            threshold: Ref.IntRef,
            results: LinkedHashMap<String, LogoCandidate>,
            maxPerPlaylist: Int,
            maxResults: Int,
            streamId: Int,
            rawName: String,
            logoUrl: String?,
            categoryId: String
        ): Boolean {
            // Returning false here is what ends the loops in collectChannels.
            if (!isSearchActive()) return false
            // Only channels with an http(s) logo can become candidates.
            if (logoUrl == null || logoUrl.isBlank()) return true
            var start = 0
            while (start < logoUrl.length && logoUrl[start] <= ' ') start++
            if (logoUrl.length - start < 8 ||
                !(logoUrl.regionMatches(start, "http://", 0, 7, ignoreCase = true) ||
                    logoUrl.regionMatches(start, "https://", 0, 8, ignoreCase = true))
            ) {
                return true
            }
            // A custom name replaces the stored name both for matching and in the stored
            // candidate.
            val localizedName = localizedNames?.get(streamId) ?: rawName
            // At least one token must appear in the name, ignoring case. Example: the token "and"
            // matches "Food & Travel". With no tokens, every name passes this check.
            if (searchTokens.isNotEmpty() && searchTokens.none { token ->
                    localizedName.contains(token, ignoreCase = true) ||
                        (token == "and" && localizedName.contains('&'))
                }
            ) {
                return true
            }

            // Only the stream whose id equals excludedStreamId in the playlistId playlist is
            // skipped; the same id in another playlist is kept.
            if (playlist.id == playlistId && streamId == excludedStreamId) return true
            if (blockedStreamIds.isNotEmpty() && blockedStreamIds.contains(streamId)) return true
            if (hiddenStreamIds.isNotEmpty() && hiddenStreamIds.contains(streamId)) return true
            if (settings.blockedGroupIds.contains(categoryId) || lockedIds.contains(categoryId)) return true
            // The policy is checked with a "<playlistId>:<categoryId>" key.
            if (policyRestrictsEnabled && parentalPolicy.blocks("${playlist.id}:$categoryId")) return true

            // cleanedName is used only for scoring, and it falls back to localizedName when the
            // display helper returns a blank name.
            val cleanedName = if (prefixes.isEmpty() && suffixes.isEmpty()) {
                localizedName
            } else {
                DisplayHelper.displayName(prefixes, suffixes, localizedName).ifBlank { localizedName }
            }
            val score = ChannelNameMatcher.scoreMatch(
                normalizedQuery,
                cleanedName,
                fullTokens,
                isOtherPlaylist
            )
            if (score <= 0) return true

            // The threshold stays 0 until the first trim. After that, a score equal to the
            // threshold still gets in, but a lower one does not.
            val currentThreshold = threshold.element
            if (currentThreshold > 0 && score < currentThreshold) return true

            val key = LogoUrls.keyOf(logoUrl) ?: return true
            // An existing entry is replaced only by a strictly higher score, so among equal scores
            // the channel seen first keeps the key.
            val current = results[key]
            if (current == null || score > current.score) {
                // The candidate's logoUrl field holds the key rather than the raw URL, which the
                // trim below relies on when it re-inserts entries.
                results[key] = LogoCandidate(localizedName, playlist.label, playlist.id, streamId, key, isOtherPlaylist, score)
                // Keep the map bounded and raise the minimum score needed to enter it.
                if (results.size > maxPerPlaylist) {
                    // Example with maxPerPlaylist 240 and maxResults 60: the 241st entry triggers
                    // a trim to the best 120 entries, and the threshold becomes the score of the
                    // 60th of those.
                    val trimmed = results.values
                        .sortedWith(
                            compareByDescending<LogoCandidate> { it.score }
                                .thenBy { it.isOtherPlaylist }
                                .thenBy { it.channelName.lowercase(Locale.ROOT) }
                        )
                        .take(maxResults * 2)
                    results.clear()
                    trimmed.forEach { results[it.logoUrl] = it }
                    if (trimmed.size >= maxResults) {
                        threshold.element = trimmed[maxResults - 1].score
                    }
                }
            }
            return true
        }

        /**
         * Collects logo candidates from a single playlist, from the in-memory cache when it
         * holds the channels and from the catalogue cache file otherwise.
         */
        private fun collectChannels(
            playlist: PlaylistEntity,
            playlistId: Long,
            context: Context,
            blockedByPlaylist: Map<Long, Set<Int>>,
            hiddenByPlaylist: Map<Long, Set<Int>>,
            customNames: Map<Long, Map<Int, String>>,
            parentalPolicy: ParentalPolicy,
            maxResults: Int,
            cache: ChannelCache?,
            searchTokens: List<String>,
            nameCache: CatalogueCache,
            searchPatterns: List<ByteArray>,
            excludedStreamId: Int,
            lockedIds: Set<String>,
            policyRestrictsEnabled: Boolean,
            prefixes: List<String>,
            suffixes: List<String>,
            normalizedQuery: String,
            fullTokens: List<String>,
            maxPerPlaylist: Int,
            isSearchActive: () -> Boolean
        ): LinkedHashMap<String, LogoCandidate> {
            // isOtherPlaylist is passed to scoreMatch and also decides the tie order in load().
            val isOtherPlaylist = playlist.id != playlistId
            val settings = PlaylistSettingsStore(context).getSettings(playlist.id)
            val blockedStreamIds = blockedByPlaylist[playlist.id] ?: emptySet()
            val hiddenStreamIds = hiddenByPlaylist[playlist.id] ?: emptySet()
            val localizedNames = customNames[playlist.id]
            val results = LinkedHashMap<String, LogoCandidate>(maxResults * 2)
            // Every channel of this playlist shares one threshold and one results map, on both the
            // cache and the file paths.
            val threshold = Ref.IntRef()
            val cachedChannels = cache?.getIfValid(playlist.id)?.channels

            if (cachedChannels != null) {
                // The cached list is authoritative: even when the loop stops early, the file is
                // not read.
                for (channel in cachedChannels) {
                    if (!tryAddChannel(isSearchActive, localizedNames, searchTokens, excludedStreamId, playlist, playlistId, blockedStreamIds, hiddenStreamIds, settings, lockedIds, policyRestrictsEnabled, parentalPolicy, prefixes, suffixes, normalizedQuery, fullTokens, isOtherPlaylist, threshold, results, maxPerPlaylist, maxResults, channel.streamId, channel.name, channel.logoUrl, channel.categoryId)) {
                        break
                    }
                }
                return results
            }

            // The byte prefilter only sees the stored names, so it is dropped when custom names apply.
            val asciiNameAnyTokens = if (!localizedNames.isNullOrEmpty()) emptyList() else searchPatterns
            // The processor lambda returns tryAddChannel's result so that the scanners can stop as
            // soon as the search is inactive.
            val processor: (Int, String, String?, String) -> Boolean = { streamId, name, logoUrl, categoryId ->
                tryAddChannel(isSearchActive, localizedNames, searchTokens, excludedStreamId, playlist, playlistId, blockedStreamIds, hiddenStreamIds, settings, lockedIds, policyRestrictsEnabled, parentalPolicy, prefixes, suffixes, normalizedQuery, fullTokens, isOtherPlaylist, threshold, results, maxPerPlaylist, maxResults, streamId, name, logoUrl, categoryId)
            }
            val file = nameCache.channelCacheFile(playlist.type, playlist.id)
            // If there is no cache file, this playlist contributes an empty map.
            if (file.isFile) {
                try {
                    try {
                        // If scanChannels throws FastJsonFallbackException, the file is read again
                        // in full. Candidates already in results stay there, and re-adding the
                        // same channel cannot replace them because replacement needs a strictly
                        // higher score.
                        CatalogueCache.scanChannels(file, asciiNameAnyTokens, processor)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so it reaches the coroutine scope in load()
                        // instead of being swallowed by the outer catch.
                        throw e
                    } catch (e: CatalogueCache.FastJsonFallbackException) {
                        // Read the same file with Gson's streaming parser instead.
                        JsonReader(BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8), 65536)).use { reader ->
                            if (reader.peek() == JsonToken.NULL) {
                                // A null document yields no channels.
                                reader.nextNull()
                                return@use
                            }
                            reader.beginArray()
                            while (reader.hasNext()) {
                                if (reader.peek() == JsonToken.NULL) {
                                    reader.nextNull()
                                    continue
                                }
                                reader.beginObject()
                                // Missing or null fields keep these defaults: an empty name and
                                // category, stream id 0, and no logo (which tryAddChannel then
                                // skips).
                                var name = ""
                                var categoryId = ""
                                var streamId = 0
                                var logoUrl: String? = null
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "name" -> {
                                            if (reader.peek() == JsonToken.NULL) {
                                                reader.nextNull()
                                            } else {
                                                name = reader.nextString()
                                            }
                                        }
                                        "logoUrl" -> {
                                            if (reader.peek() == JsonToken.NULL) {
                                                reader.nextNull()
                                                logoUrl = null
                                            } else {
                                                logoUrl = reader.nextString()
                                            }
                                        }
                                        "categoryId" -> {
                                            if (reader.peek() == JsonToken.NULL) {
                                                reader.nextNull()
                                            } else {
                                                categoryId = reader.nextString()
                                            }
                                        }
                                        "streamId" -> {
                                            if (reader.peek() == JsonToken.NULL) {
                                                reader.nextNull()
                                            } else {
                                                streamId = reader.nextInt()
                                            }
                                        }
                                        else -> reader.skipValue()
                                    }
                                }
                                reader.endObject()
                                // When the search becomes inactive, reading stops at once without
                                // closing the array, and use() still closes the reader.
                                if (!processor(streamId, name, logoUrl, categoryId)) {
                                    return@use
                                }
                            }
                            reader.endArray()
                        }
                    }
                } catch (e: CancellationException) {
                    // Any other failure ends this playlist's scan, and the candidates collected so
                    // far are returned.
                    throw e
                } catch (e: Exception) {
                }
            }
            return results
        }
    }

}

/** True when the playlist's live channels are included (its "Include Live TV" setting). */
private fun hostVisible(context: Context, playlistId: Long): Boolean =
    PlaylistSettingsStore(context).getSettings(playlistId).includeLive
