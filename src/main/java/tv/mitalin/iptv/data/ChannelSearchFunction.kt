/*
 * ChannelSearchFunction is a four-argument function object that passes each call straight to
 * tryAddChannel. The call carries an index, a name, an optional detail and a category id. It adds
 * the search and paging state it captured at construction. Any caller that expects `(Int, String,
 * String?, String) -> Any?` can use it as a callback.
 */
package tv.mitalin.iptv.data

import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

/**
 * The `matched` counter and `categoryStats` are mutable holders shared by every call, so changes
 * made through them persist from one invocation to the next; the other arguments are fixed once
 * the object is built.
 */
internal class ChannelSearchFunction(private val ctx: ProviderLambda, private val logoOverrides: Map<String, String?>, private val result: List<Channel>, private val limit: Int, private val playlist: PlaylistEntity, private val favorites: Long, private val favoriteIds: Set<Long>, private val blockedIds: Set<Long>, private val settings: PlaylistSettingsManager.PlaylistSettings, private val blockedGroupIds: Set<Long>, private val query: Boolean, private val concurrent: ParentalPolicy, private val  query2: List<Any>, private val query3: List<Any>, private val query4: String, private val query5: List<String>, private val query6: Boolean, private val matched: Ref.IntRef, private val categoryStats: LinkedHashMap<String, Int>, private val limit2: Int, private val offset: Int) : (Int, String, String?, String) -> Any? {
    /**
     * The captured values come first, in constructor order, and the four per-call arguments come
     * last, followed by the result of tryAddChannel.
     */
    override fun invoke(index: Int, name: String, detail: String?, categoryId: String): Any? {
        return tryAddChannel(ctx, logoOverrides, result, limit, playlist, favorites, favoriteIds, blockedIds, settings, blockedGroupIds, query, concurrent, query2, query3, query4, query5, query6, matched, categoryStats, limit2, offset, index, name, detail, categoryId)
    }
}
