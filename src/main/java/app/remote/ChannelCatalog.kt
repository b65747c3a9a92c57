/*
 * One two-argument function object whose action is chosen by id, with the captured context cast to
 * a different type in each branch and both arguments cast to that branch's types. Id 0 checks a
 * one-time PIN token for a client against a server's nonce table. Ids 12 and 13 find the next
 * delimiter in a character sequence from a start index. Id 14 checks one coroutine context element
 * during a flow emission. Ids 9, 10 and any unlisted id fall to the last branch, which records a
 * remux part's duration. The other ids update focus, selection or enabled state in adapters and
 * screens.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.remote

import android.content.DialogInterface
import android.widget.Toast
import app.addon.ui.CardRowAdapter
import app.addon.ui.CatalogAdapter
import app.epg2.EpgChannelUtils
import app.vod.ContentItem
import app.vod.DispatchRunnable
import app.vod.VodGridAdapter
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.internal.ScopeCoroutine
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.RemuxPart
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonManagerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

class ChannelCatalog(
    @JvmField val id: Int,
    @JvmField val context: Any,
) : Lambda<Any?>(2),
    Function2<Any?, Any?, Any?> {
    /**
     * Ids that only cause side effects return Unit, id 0 returns a Boolean, ids 12 and 13 return a
     * nullable index and length pair, and id 14 returns an Int.
     */
    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? =
        when (id) {
            0 -> {
                val token = p1 as String?
                val client = p2 as AuthenticatedClient
                // The context is a reference cell; an empty cell throws
                // UninitializedPropertyAccessException before the token is looked at.
                val server = ((context as ObjectRef<*>).element
                    ?: throw UninitializedPropertyAccessException("lateinit property srvRef has not been initialized"))
                    as RemoteServer

                // A null, empty or whitespace-only token is rejected without touching the nonce
                // table.
                if (token.isNullOrBlank()) {
                    false
                } else {
                    val now = System.currentTimeMillis()
                    // The nonce is removed under the table's lock before it is checked, so each
                    // token can pass at most once and is used up even when the client or expiry
                    // check fails.
                    val nonce: ActivePinNonce? =
                        synchronized(server.activePinNonces) {
                            server.activePinNonces.remove(token)
                        }
                    // Expiry is strict: a nonce whose expiresAtMs equals now is rejected.
                    nonce != null &&
                        nonce.clientId == client.clientId &&
                        nonce.expiresAtMs > now
                }
            }
            1 -> {
                val row = p1 as String
                val cardIndex = (p2 as Number).toInt()
                val adapter = context as CardRowAdapter
                // The resolved index is saved for the row and also pushed to that row's card
                // adapter; if the row has no adapter, only the saved position changes.
                val targetIndex = adapter.resolvePosition(cardIndex, row)
                adapter.savedPositions[row] = targetIndex
                adapter.cardAdaptersByRow[row]?.selectedIndex = targetIndex
                Unit
            }
            2 -> {
                val item = p1 as AddonLibraryEntity
                val index = (p2 as Number).toInt()
                val activity = context as AddonLibraryActivity
                // Records the focused entry by content id and index and sets pendingRestore, so
                // the activity can later put focus back on that entry.
                activity.pendingRestore = true
                activity.focusedContentId = item.contentId
                activity.focusedIndex = index
                Unit
            }
            3 -> {
                val url = p1 as String
                val enabled = p2 as Boolean
                val activity = context as AddonManagerActivity
                // The enabled flag is written before the add-on list is reloaded and the row's
                // status is shown.
                activity.repository.setAddonEnabled(url, enabled)
                activity.refreshAddons()
                activity.showStatus(url, R.id.addon_row_toggle)
                Unit
            }
            4 -> {
                val item = p1 as MetaPreview
                val position = (p2 as Number).toInt()
                val adapter = context as CatalogAdapter
                adapter.onItemFocused?.invoke(item)
                // Loading more starts once the focused item is within two rows of the end. With 40
                // items, spanCount 5 and position 31, remaining is 9, which is at most 10, so
                // onLoadMore runs.
                val remaining = adapter.items.size - position
                if (remaining <= adapter.spanCount * 2) {
                    adapter.onLoadMore?.invoke()
                }
                Unit
            }
            5 -> {
                val channel = p1 as Channel
                val programme = p2 as EpgTimelineProgramme
                val activity = context as PlayerActivity
                // Playback is released before the programme details are shown, and the recording
                // options are hidden.
                activity.releasePlayback()
                EpgChannelUtils.showProgrammeDetails(
                    activity = activity,
                    channel = channel,
                    programme = programme,
                    showRecordingOptions = false,
                )
                Unit
            }
            6 -> {
                val channel = p1 as Channel
                val programme = p2 as EpgSearchProgramme
                SearchActivity.openProgramme(
                    searchActivity = context as SearchActivity,
                    channel = channel,
                    programmeId = programme.id,
                    title = programme.title,
                    startUnix = programme.startUnix,
                    endUnix = programme.endUnix,
                )
                Unit
            }
            7 -> {
                val server = p1 as MediaServerConfig
                val enabled = p2 as Boolean
                val activity = context as ServerManagerActivity
                // The server's flag is stored, then the account change is saved with the
                // application context, then the list is rebuilt.
                activity.store.setEnabled(server.id, enabled)
                AccountSyncManager.saveAccountChange(activity.applicationContext)
                activity.refreshServerList()
                Unit
            }
            8 -> {
                p1 as DialogInterface
                (p2 as Number).toInt()
                val activity = context as SettingsHubActivity
                // Clears every key in the remote key mapper's preferences. apply() updates the
                // in-memory values at once and writes to disk in the background.
                activity.remoteKeyMapper.prefs.edit().clear().apply()
                activity.onSettingsChanged()
                Toast.makeText(
                    activity,
                    "Remote control restored to defaults",
                    Toast.LENGTH_SHORT,
                ).show()
                activity.showRemoteSettings("remote:reset_defaults")
                Unit
            }
            11 -> {
                val item = p1 as ContentItem
                val position = (p2 as Number).toInt()
                val activity = context as VodLibraryActivity
                // Stores the chosen position and the item's key so the library can find the
                // selection again.
                activity.loadedOnce = true
                activity.selectedIndex = position
                activity.selectedItemId = VodGridAdapter.itemKey(item)
                Unit
            }
            12 -> {
                val value = p1 as CharSequence
                val start = (p2 as Number).toInt()
                val delimiters = context as CharArray
                // Case-sensitive search for any of the delimiter characters; a hit is always one
                // character long, hence length 1.
                val pos = value.indexOfAny(delimiters, start, false)
                if (pos < 0) null else Pair(pos, 1)
            }
            13 -> {
                val value = p1 as CharSequence
                val start = (p2 as Number).toInt()
                val delimiters = context as List<String>
                val found: Pair<Int, String>? =
                    if (delimiters.size == 1) {
                        // With a single delimiter, a plain indexOf finds its next occurrence.
                        val delimiter = delimiters.single()
                        val pos = value.indexOf(delimiter, start)
                        if (pos >= 0) Pair(pos, delimiter) else null
                    } else {
                        // The scan runs up to value.length inclusive, and a negative start is
                        // clamped to 0. regionMatches returns false where a delimiter would run
                        // past the end.
                        val range = IntRange(start.coerceAtLeast(0), value.length)
                        var match: Pair<Int, String>? = null
                        if (value is String) {
                            for (index in range) {
                                // At each index the first delimiter in list order that matches
                                // wins. With ["a", "ab"] at "abc", "a" is chosen even though "ab"
                                // also matches.
                                val needle = delimiters.firstOrNull { d ->
                                    d.regionMatches(0, value, index, d.length, false)
                                }
                                if (needle != null) {
                                    match = Pair(index, needle)
                                    break
                                }
                            }
                        } else {
                            for (index in range) {
                                val needle = delimiters.firstOrNull { d ->
                                    d.regionMatches(0, value, index, d.length, false)
                                }
                                if (needle != null) {
                                    match = Pair(index, needle)
                                    break
                                }
                            }
                        }
                        match
                    }
                // Report the match as its start index and the matched delimiter's length
                found?.let { Pair(it.first, it.second.length) }
            }

            14 -> {
                val total = (p1 as Number).toInt()
                // Called with a running total and one element of the emitting coroutine's context,
                // and compared against the same key in the collector's context.
                val element = p2 as CoroutineContext.Element
                val key = element.key
                val collectContext = (context as SafeCollector<*>).collectContext[key]
                if (key === Job) {
                    val expectedJob = collectContext as Job?
                    var emissionParent: Job? = null
                    var job: Job? = element as Job
                    // Walk up past scope coroutines to the emitting job's real parent
                    while (job != null) {
                        // Scope coroutines are skipped, so the first job that is the expected job
                        // or is not a scope coroutine counts as the emission's parent.
                        if (job === expectedJob || job !is ScopeCoroutine<*>) {
                            emissionParent = job
                            break
                        }
                        job = job.parent
                    }

                    // A different parent means the emission came from another coroutine, and an
                    // IllegalStateException is thrown.
                    if (emissionParent !== expectedJob) {
                        error(
                            "Flow invariant is violated:\n" +
                                    "\t\tEmission from another coroutine is detected.\n" +
                                    "\t\tChild of $emissionParent, expected child of $expectedJob.\n" +
                                    "\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n" +
                                    "\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'",
                        )
                    }
                    // A Job counts toward the total only when the collector's context has one.
                    if (expectedJob != null) total + 1 else total
                } else {
                    // Any other element must be the same instance as the collector's own element;
                    // on a mismatch Int.MIN_VALUE is returned instead of a count.
                    if (element === collectContext) total + 1 else Int.MIN_VALUE
                }
            }

            else -> {
                val partNumber = (p1 as Number).toInt()
                val durationUs = (p2 as Number).toLong()
                val part = context as LinkedHashMap<Int, RemuxPart>
                // getValue throws NoSuchElementException if no part is stored under partNumber;
                // otherwise that part's duration is overwritten.
                part.getValue(partNumber).durationUs = durationUs
                Unit
            }
        }
}
