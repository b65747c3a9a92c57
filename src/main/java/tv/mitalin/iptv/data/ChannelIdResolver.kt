/*
 * Resolves web channel ids from pairs of playlist idx and channel number. It tries a cached id
 * first, then the id of a loaded WebChannel, then a fetched stream id, and finally an encoded
 * "name-c-num" form. The class is a two-argument suspend block: create copies its captured fields
 * into a new instance bound to a scope, and invoke starts that instance. The companion helpers
 * share maps keyed by idx. channelNamesByIdx gives the playlist name, channelsByNum maps (name,
 * number as string) to loaded channels, and channelIdsByNum caches stream ids per number, which
 * AccountSyncManager.fetchStreamIds fills for type 1 playlists.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.db.PlaylistEntity

// Suspend block that resolves channel ids for the web config. The helpers below look up
// channel ids and collect the channel numbers that still need a stream id.
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")
class ChannelIdResolver(
    @JvmField val config: WebConfig,
    @JvmField val context: Context,
    @JvmField val enabled: Boolean,
    @JvmField val baseKey: String,
    @JvmField val channelMap: Map<Long, WebChannel>,
    @JvmField val playlistId: Long?,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {

    // Receiver passed in by create()
    @JvmField
    var scope: Any? = null

    /**
     * Each start gets a fresh resolver carrying the same captured values and the given completion,
     * so this instance's scope is never overwritten.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val resolver = ChannelIdResolver(
            config, context, enabled, baseKey, channelMap, playlistId,
            completion as Continuation<Any?>
        )
        resolver.scope = value
        return resolver as Continuation<Unit>
    }

    /**
     * Binds the scope through create, then runs the body with a Unit result.
     */
    override fun invoke(coroutineScope: CoroutineScope, completion: Continuation<Any?>): Any? =
        (create(coroutineScope, completion) as ChannelIdResolver).invokeSuspend(Result.success(Unit))

    companion object {

        @JvmStatic
        fun findChannelId(
            channelNamesByIdx: Map<Long, String>, channelIdsByName: LinkedHashMap<String, String>,
            channelsByNum: Map<Pair<String, String>, WebChannel>,
            channelIdsByNum: HashMap<Long, MutableMap<Int, String>>,
            idx: Long, num: Int
        ): String? {
            // An idx with no playlist name yields null before any cache is checked. Example: idx
            // 3, num 7, name "pl" checks key "3-7", then ("pl","7"), then a cached stream id "42"
            // giving "pl-c-u-42", otherwise "pl-c-7".
            val name = channelNamesByIdx[idx] ?: return null
            // Check the local cache first, then the loaded channel list
            channelIdsByName["$idx-$num"]?.let { return it }
            channelsByNum[Pair(name, num.toString())]?.id?.let { return it }
            // Fall back to the fetched stream ids, then the generic encoded form
            channelIdsByNum[idx]?.get(num)?.let { return "$name-c-u-$it" }
            return "$name-c-$num"
        }

        @JvmStatic
        fun resolveStreamIds(
            playlistsById: LinkedHashMap<Long, PlaylistEntity>,
            channelNamesByIdx: Map<Long, String>,
            channelIdsByNum: HashMap<Long, MutableMap<Int, String>>,
            context: Context, dataSource: PlaylistDataSource,
            channelsByNum: Map<Pair<String, String>, WebChannel>,
            playlistId: Long,
            gs: GroupSettingsManager.GroupSettings
        ): List<String>? {
            // An empty key list returns null rather than an empty list.
            val keys = buildChannelKeys(playlistId, gs)
            if (keys.isEmpty()) return null

            // Group by playlist idx so we only fetch each playlist once
            for ((idx, nums) in keys.groupBy { it.first }) {
                val plEntity = playlistsById[idx] ?: continue
                val name = channelNamesByIdx[idx]
                // Only type 1 playlists with a known entity and name are fetched in this pass.
                if (name == null || plEntity.type != 1) continue

                // getOrPut stores the map, so the second pass and later calls see the fetched ids.
                val idMap = channelIdsByNum.getOrPut(idx) { HashMap() }
                // Collects numbers that are neither loaded nor cached, so each playlist needs at
                // most one batch fetch.
                val needs = nums.mapNotNullTo(HashSet()) { (_, num) ->
                    if (channelsByNum[Pair(name, num.toString())] == null && num !in idMap) num else null
                }
                if (needs.isNotEmpty()) {
                    idMap.putAll(AccountSyncManager.fetchStreamIds(context, dataSource, plEntity, needs))
                }
            }

            // Keeps the order of keys and drops keys whose idx has no name.
            return keys.mapNotNull { (idx, num) ->
                val name = channelNamesByIdx[idx] ?: return@mapNotNull null
                val ch = channelsByNum[Pair(name, num.toString())]
                val id = ch?.id
                // No ready channel id: for type 1 playlists look up the stream id by num
                if (ch == null || id == null) {
                    val plEntity = playlistsById[idx]
                    if (plEntity != null && plEntity.type == 1) {
                        val idMap = channelIdsByNum.getOrPut(idx) { HashMap() }
                        // A number the batch returned nothing for is fetched again on its own
                        // here.
                        if (num !in idMap) {
                            idMap.putAll(AccountSyncManager.fetchStreamIds(context, dataSource, plEntity, setOf(num)))
                        }
                        val realId = idMap[num]
                        // Example: name "pl", fetched id "42" gives "pl-c-u-42"; if no id comes
                        // back, the result is "pl-c-5" for num 5.
                        if (realId != null) return@mapNotNull "$name-c-u-$realId"
                        return@mapNotNull "$name-c-$num"
                    }
                    // Playlists that are unknown or not type 1 never fetch and use the encoded
                    // form.
                    return@mapNotNull "$name-c-$num"
                }
                // The list becomes null if every key was dropped.
                id
            }.toList().takeIf { it.isNotEmpty() }
        }

        @JvmStatic
        fun buildGroupFilter(
            channelNamesByIdx: Map<Long, String>,
            gs: GroupSettingsManager.GroupSettings
        ): Pair<Boolean?, List<String>?> {
            // A group that is not custom applies no filter: (null, null).
            if (!gs.isCustomGroup) return null to null
            // Yields true or null, never false.
            val showInAll = gs.showInAllPlaylists.takeIf { it }
            // Assigned ids without a known name are dropped; a null assignment list gives a null
            // name list.
            val plNames = gs.assignedPlaylistIds?.mapNotNull { plId ->
                channelNamesByIdx[plId.toLong()]
            }?.toList()
            return Pair(showInAll, plNames)
        }

        @JvmStatic
        fun collectPlaylistNumbers(
            playlistsById: Map<Long, PlaylistEntity>,
            channelNamesByIdx: Map<Long, String>,
            channelsByNum: Map<Pair<String, String>, WebChannel>,
            channelIdsByNum: HashMap<Long, MutableMap<Int, String>>,
            result: LinkedHashMap<Long, MutableSet<Int>>,
            idx: Long,
            num: Int
        ) {
            // Records num under idx using the same test as the batch in resolveStreamIds: type 1
            // playlist, known name, no loaded channel and no cached id.
            val entity = playlistsById[idx]
            if (entity == null || entity.type != 1) return
            val name = channelNamesByIdx[idx] ?: return
            if (channelsByNum[Pair(name, num.toString())] != null) return
            if (num in channelIdsByNum[idx].orEmpty()) return
            result.getOrPut(idx) { HashSet() }.add(num)
        }

        @JvmStatic
        fun collectUnmappedNumbers(
            channelsByNum: Map<Pair<String, String>, WebChannel>,
            name: String,
            idMap: Map<Int, String>,
            unmapped: HashSet<Int>,
            nums: List<Int>
        ) {
            // The same missing-id test without the playlist type check, using a name and idMap
            // chosen by the caller.
            for (num in nums) {
                if (channelsByNum[Pair(name, num.toString())] == null && !idMap.containsKey(num)) {
                    unmapped.add(num)
                }
            }
        }
    }
}
