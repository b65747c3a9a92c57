/*
 * Packs many small screen and data actions into one no-argument callable that several screens
 * share. Each instance stores an integer kind and two untyped slots. invoke() casts those slots to
 * the types that kind expects and runs the matching branch. Three constructors fix the kind (4, 5
 * or 7), and the three-argument one accepts any kind, so callers must supply slot values whose
 * types agree with it or the casts throw ClassCastException. Most branches return Unit, but some
 * return a media source, a Boolean, a cast/director Pair or a decrypted password. The hero branch
 * for resume and next-up items builds a new kind 3 instance after a background metadata fetch, so
 * one selection can be drawn twice.
 */
package app.search

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.player.PlayerActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import app.addon.ui.BrowseItem
import app.addon.ui.CatalogItem
import app.addon.ui.CollectionFolderItem
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
import app.dispatch.RemoteControlController
import app.feed.RewindMediaSourceFactory
import app.playlist.PrefsChangeListener
import app.settings.DialogController
import app.settings.OpenPlaylistDetailAtUserAgent
import app.vod.VodSearchSetup
import app.vod.MetaLookup
import java.io.File
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.CustomGroupEntry
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ItemCacheRepository
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.SourceCompletionListener
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.data.sports.SportsHighlightCard
import tv.mitalin.iptv.data.sports.SportsYouTube
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity

/** No-argument callback shared by several screens; [kind] selects which action runs. */
@Suppress("UNCHECKED_CAST")
class DispatchAction : Lambda<Any?>, Function0<Any?> {
    /**
     * Selects the branch in invoke(). Values 0 to 27 each have their own branch, and any other
     * value falls to the final else, which decrypts a playlist password.
     */
    @JvmField
    val kind: Int

    /**
     * first and second hold the operands of the chosen kind. Their types are fixed only by the
     * casts inside each branch, so a mismatch shows up when invoke runs, not when the instance is
     * built.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    constructor(action: Function0<*>, reloadRef: Ref.ObjectRef<*>) : super(0) {
        // Kind 4 runs the stored action and then the function currently held in the reference.
        kind = 4
        // The cast to Lambda rejects any other Function0 implementation at construction time with
        // ClassCastException.
        first = action as Lambda<*>
        // The reference itself is stored, not its element, so kind 4 reads the reload function
        // when it is invoked rather than when it is built; the reload function can therefore be
        // assigned after this callback is created.
        second = reloadRef
    }

    /**
     * Each branch casts first and second, does its work and returns Unit, except kinds 21, 22, 26
     * and 27 and the else branch, which return a computed value, and kind 16, which returns null
     * when its card has neither a video nor an event.
     */
    override fun invoke(): Any? {
        when (kind) {
            // Focuses the search field and asks the input method service to show the soft
            // keyboard, where flag 1 is InputMethodManager.SHOW_IMPLICIT; if the service lookup
            // gives null, only the focus change happens.
            0 -> {
                val editText = first as EditText
                editText.requestFocus()
                val manager = (second as SearchActivity).getSystemService("input_method") as? InputMethodManager
                manager?.showSoftInput(editText, 1)
                return Unit
            }
            1 -> {
                val queryRef = first as Ref.ObjectRef<*>
                // Blank queries do nothing. Otherwise the text is trimmed and passed through
                // normalizeName, stored as lastQuery, and only then is searchAction run with
                // false, so the search reads the new query.
                if (!(queryRef.element as CharSequence).isBlank()) {
                    val query = IptvSettings.normalizeName((queryRef.element as String).trim())
                    val activity = second as SearchActivity
                    activity.lastQuery = query
                    activity.searchAction?.invoke(false)
                }
                return Unit
            }
            2 -> {
                // Opens the detail screen for a preview already in hand; no hero update happens
                // here.
                ServersBrowseActivity.openDetail(first as ServersBrowseActivity, second as MetaPreview)
                return Unit
            }
            3 -> {
                val item = first as BrowseItem
                val activity = second as ServersBrowseActivity
                // Updates the browse screen's hero area for the focused item, choosing the layout
                // by the item's concrete type.
                when (item) {
                    is CatalogItem -> {
                        ServersBrowseActivity.openDetail(activity, item.preview)
                    }
                    is ResumeItem -> {
                        // The key identifies this resume item. It skips redraws of the same item
                        // and later tells the background fetch whether the selection is still this
                        // item.
                        val key = "cw_" + item.entity.contentId
                        // Same item already shown in the hero: nothing to refresh
                        if (activity.heroKey == key && activity.textHeroTitle.text.length > 0) {
                            return Unit
                        }
                        // Claiming the key and cancelling the previous heroJob before drawing
                        // keeps a fetch for an earlier selection from redrawing over this one.
                        activity.heroKey = key
                        activity.heroJob?.cancel(null)
                        val entry = item.entity
                        // The type falls back from addonType to contentType and then is guessed
                        // from the season: season 2 gives "series", while a null or 0 season gives
                        // "movie".
                        val addonType = entry.addonType
                            ?: entry.contentType
                            ?: if ((entry.season ?: 0) > 0) "series" else "movie"
                        // Without an explicit addonId, the content id loses its "addon_" prefix
                        // and everything up to the first underscore, e.g. "addon_src_abc:1:2"
                        // becomes "abc:1:2"; an id with no underscore left is kept whole.
                        val addonId = entry.addonId
                            ?: entry.contentId.removePrefix("addon_").let { it.substringAfter('_', it) }
                        // An id that decodes as a server episode id is re-encoded as its series
                        // item id, so the lookup targets the show. Otherwise everything from the
                        // first colon onward is dropped, e.g. "abc:1:2" becomes "abc".
                        val decoded = ServerIdCodec.decodeEpisodeId(addonId)
                        val itemId = if (decoded != null) {
                            ServerIdCodec.encodeItemId(decoded.serverId, decoded.seriesItemId)
                        } else {
                            addonId.substringBefore(':', addonId)
                        }
                        // A cache hit supplies the richer lines below. A miss draws from the
                        // stored entry alone and starts the fetch further down.
                        val detail = AddonMetaCache.get(addonType, itemId)
                        val badge = AddonMetaFormat.ratingBadge(detail?.imdbRating ?: entry.rating)
                        val metaLine: String
                        if (detail != null) {
                            // The episode is matched by season and episode number. It supplies a
                            // title and runtime only where the entry has none.
                            val video = detail.videos?.firstOrNull {
                                it.season == entry.season && it.episode == entry.episodeNum
                            }
                            val episodeTitle = entry.episodeTitle?.takeUnless { it.isBlank() } ?: video?.displayName
                            val runtime = video?.runtime?.takeUnless { it.isBlank() } ?: detail.runtime
                            metaLine = AddonMetaFormat.continueWatchingMetaLine(
                                entry.season,
                                entry.episodeNum,
                                episodeTitle,
                                detail.name ?: entry.title,
                                detail.genres,
                                runtime,
                                detail.year,
                                detail.released,
                            )
                        } else {
                            // Without detail, an "S{season} E{episode}" label is put in front
                            // unless meta already starts with it, and an episode title that is
                            // blank or just "Episode N" is left out. Example: season 2, episode 5,
                            // title "Episode 5", meta "45m" gives "S2 E5  •  45m".
                            var meta = entry.meta?.trim() ?: ""
                            if ((entry.season ?: 0) > 0 && (entry.episodeNum ?: 0) > 0 &&
                                !meta.startsWith("S${entry.season} E${entry.episodeNum}", false)
                            ) {
                                val label = "S${entry.season} E${entry.episodeNum}"
                                val episodeTitle = entry.episodeTitle
                                meta = listOfNotNull(
                                    label,
                                    if (episodeTitle == null || episodeTitle.isBlank() ||
                                        episodeTitle.equals("Episode " + entry.episodeNum, ignoreCase = true)
                                    ) null else episodeTitle,
                                    if (!meta.isBlank()) meta else null,
                                ).joinToString("  \u2022  ")
                            }
                            metaLine = meta
                        }
                        // Prefers up to six cast names from the detail. Otherwise the entry's cast
                        // text is trimmed and gets a "Cast: " prefix unless it already starts with
                        // "Cast:" in any letter case; empty text stays empty.
                        val castLine = detail?.castNames?.take(6)?.takeUnless { it.isEmpty() }
                            ?.let { "Cast: " + it.joinToString(", ") }
                            ?: run {
                                val cast = entry.cast?.trim() ?: ""
                                if (cast.length == 0) {
                                    ""
                                } else if (!cast.startsWith("Cast:", true)) {
                                    "Cast: " + cast
                                } else {
                                    cast
                                }
                            }
                        // Same rule as the cast line, but with up to three director names and a
                        // "Director:" prefix.
                        val directorLine = detail?.directorNames?.take(3)?.takeUnless { it.isEmpty() }
                            ?.let { "Director: " + it.joinToString(", ") }
                            ?: run {
                                val director = entry.director?.trim() ?: ""
                                if (director.length == 0) {
                                    ""
                                } else if (!director.startsWith("Director:", true)) {
                                    "Director: " + director
                                } else {
                                    director
                                }
                            }
                        // The entry wins over the detail for synopsis and logo. For the background
                        // the order is entry background, then detail background, then episode
                        // thumbnail, then poster.
                        val synopsis = entry.synopsis?.takeUnless { it.isBlank() } ?: detail?.description ?: ""
                        val logoUrl = entry.logoUrl?.takeUnless { it.isBlank() } ?: detail?.logo
                        val backgroundUrl = entry.backgroundUrl?.takeUnless { it.isBlank() }
                            ?: detail?.background?.takeUnless { it.isBlank() }
                            ?: entry.episodeThumbnailUrl
                            ?: entry.posterUrl
                        // Draws at once with what is known now, so the hero never waits on the
                        // network.
                        activity.showHero(
                            entry.title, logoUrl, backgroundUrl, badge, metaLine, castLine, directorLine, synopsis,
                        )
                        // Only a cache miss with a non-blank item id starts a fetch. The job is
                        // stored in heroJob so that the next selection can cancel it.
                        if (detail == null && !itemId.isBlank()) {
                            activity.heroJob = activity.lifecycleScope.launch {
                                // The looked-up detail is cached and the hero drawn again while
                                // this item is still the selection.
                                val fetched = withContext(Dispatchers.IO) {
                                    // A throwing repository call becomes null, and a null result
                                    // ends the job quietly, leaving the first drawing in place.
                                    runCatching { activity.repo.meta(addonType, itemId, false) }.getOrNull()
                                } ?: return@launch
                                AddonMetaCache.put(addonType, itemId, fetched)
                                // heroKey is cleared before re-invoking so the same-key check does
                                // not skip the redraw. The new instance then finds the detail in
                                // the cache and starts no further fetch.
                                if (activity.heroKey == key) {
                                    activity.heroKey = null
                                    DispatchAction(item, 3, activity).invoke()
                                }
                            }
                        }
                    }
                    is NextUpEpisode -> {
                        val season = item.season
                        val episode = item.episode
                        // The key combines series, season and episode, so moving to another
                        // episode of the same show still redraws, e.g. "nu_s1_2_5".
                        val key = "nu_${item.seriesId}_${season}_$episode"
                        // Same item already shown in the hero: nothing to refresh
                        if (activity.heroKey == key && activity.textHeroTitle.text.length > 0) {
                            return Unit
                        }
                        activity.heroKey = key
                        activity.heroJob?.cancel(null)
                        // Detail is looked up per series, so every episode of a show shares one
                        // cache entry.
                        val detail = AddonMetaCache.get(item.seriesType, item.seriesId)
                        val badge = AddonMetaFormat.ratingBadge(detail?.imdbRating ?: item.rating)
                        val metaLine = if (detail != null) {
                            val video = detail.videos?.firstOrNull { it.season == season && it.episode == episode }
                            val runtime = video?.runtime?.takeUnless { it.isBlank() } ?: detail.runtime
                            AddonMetaFormat.continueWatchingMetaLine(
                                season,
                                episode,
                                item.episodeTitle,
                                item.title,
                                detail.genres,
                                runtime,
                                detail.year,
                                detail.released,
                            )
                        } else {
                            // Without detail, the item's own meta is used, or else a line built
                            // only from season, episode and titles.
                            item.meta?.takeUnless { it.isBlank() }
                                ?: AddonMetaFormat.continueWatchingMetaLine(season, episode, item.episodeTitle, item.title)
                        }
                        // Unlike the resume branch, the item's cast and director text is used as
                        // given, with no trimming or added prefix.
                        val castLine = detail?.castNames?.take(6)?.takeUnless { it.isEmpty() }
                            ?.let { "Cast: " + it.joinToString(", ") }
                            ?: item.cast
                            ?: ""
                        val directorLine = detail?.directorNames?.take(3)?.takeUnless { it.isEmpty() }
                            ?.let { "Director: " + it.joinToString(", ") }
                            ?: item.director
                            ?: ""
                        val synopsis = item.synopsis?.takeUnless { it.isBlank() } ?: detail?.description ?: ""
                        val logoUrl = item.logoUrl ?: detail?.logo
                        activity.showHero(
                            item.title, logoUrl, item.backgroundUrl, badge, metaLine, castLine, directorLine, synopsis,
                        )
                        // There is no id check here: any cache miss starts a fetch keyed by
                        // seriesType and seriesId.
                        if (detail == null) {
                            activity.heroJob = activity.lifecycleScope.launch {
                                val fetched = withContext(Dispatchers.IO) {
                                    runCatching { activity.repo.meta(item.seriesType, item.seriesId, false) }.getOrNull()
                                } ?: return@launch
                                AddonMetaCache.put(item.seriesType, item.seriesId, fetched)
                                if (activity.heroKey == key) {
                                    activity.heroKey = null
                                    DispatchAction(item, 3, activity).invoke()
                                }
                            }
                        }
                    }
                    is SeeAllCategory -> {
                        // Fills the hero by hand instead of through showHero. The "__see_all__:"
                        // key cannot match a resume or next-up key, and cancelling heroJob stops a
                        // pending fetch from redrawing.
                        val title = item.title
                        activity.heroJob?.cancel(null)
                        activity.heroKey = "__see_all__:" + title
                        activity.imageHeroLogo.visibility = View.GONE
                        activity.textHeroTitle.visibility = View.VISIBLE
                        activity.textHeroTitle.text = title
                        activity.textHeroMeta?.text = "FULL LIBRARY"
                        activity.textHeroMeta?.visibility = View.VISIBLE
                        activity.textHeroSynopsis?.text = "View the complete " + title + " library in a full-screen grid."
                        activity.textHeroSynopsis?.visibility = View.VISIBLE
                    }
                    is CollectionFolderItem -> Unit
                }
                return Unit
            }
            // Runs the first action, then the function in the reference. If the reference is still
            // empty, it throws UninitializedPropertyAccessException after the first action has
            // already run.
            4 -> {
                (first as Function0<*>).invoke()
                val reload = (second as Ref.ObjectRef<*>).element
                    ?: throw UninitializedPropertyAccessException("lateinit property reload has not been initialized")
                (reload as Function0<*>).invoke()
                return Unit
            }
            // Hands the stored controller to the stored one-argument action.
            5 -> {
                (first as Function1<DialogController, *>).invoke(second as DialogController)
                return Unit
            }
            // The session is cleared before LoginActivity starts with force_account_login set to
            // true.
            6 -> {
                (first as AccountSessionStore).clearSession()
                val activity = second as SettingsHubActivity
                activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("force_account_login", true))
                return Unit
            }
            // Drops the PIN dialog reference first, so the follow-up runs with pinChallengeDialog
            // already null.
            7 -> {
                (first as SettingsHubActivity).pinChallengeDialog = null
                (second as Function0<*>).invoke()
                return Unit
            }
            8 -> {
                val group = second as CustomGroupEntry
                val groupId = group.groupId
                // Opens the custom group by its owning playlist and group id, with null as the
                // last argument.
                SettingsHubActivity.showCustomGroupDetail(first as SettingsHubActivity, group.ownerPlaylistId, groupId, null)
                return Unit
            }
            9 -> {
                val sourceId = (second as RegisteredEpgSource).id
                (first as SettingsHubActivity).showEpgSourceEditor(sourceId, "epgedit:name")
                return Unit
            }
            10 -> {
                val sourceId = (second as ExternalLogoSource).id
                (first as SettingsHubActivity).showLogoSourceEditor(sourceId, "extlogoedit:refresh")
                return Unit
            }
            11 -> {
                val activity = first as SettingsHubActivity
                val category = second as Category
                // Toggle: read the current lock state, copy the locked set, add or remove the id,
                // and write the copy with apply, which saves in the background. Then the list is
                // rebuilt and focus returns to this category's row.
                val locked = activity.parentalPrefs.isCategoryLocked(category.categoryId)
                val parentalPrefs = activity.parentalPrefs
                val categoryId = category.categoryId
                // Toggle the category's lock state
                val lockedCategories = parentalPrefs.getLockedCategories().toMutableSet()
                if (!locked) {
                    lockedCategories.add(categoryId)
                } else {
                    lockedCategories.remove(categoryId)
                }
                parentalPrefs.lockPrefs.edit().putStringSet("locked_categories", lockedCategories).apply()
                activity.refreshParentalCategories()
                activity.focusRow("parental:group:" + category.categoryId)
                return Unit
            }
            12 -> {
                val editText = first as EditText
                // The PIN is read before the coroutine starts, so the check uses the text present
                // at the time of the call.
                val pin = editText.text.toString()
                val activity = second as SettingsHubActivity
                activity.lifecycleScope.launch {
                    // A right PIN unlocks the gated page as the PIN dialog does; a wrong one clears
                    // the field and keeps the gate.
                    if (activity.parentalPrefs.verifyPinAsync(pin)) {
                        // The current search query is added to changedKeys unless it is
                        // "parental".
                        if (activity.searchQuery != "parental") activity.changedKeys.add(activity.searchQuery)
                        // accessDeniedCallback is the one run on success. Both callbacks are
                        // cleared before it runs, so a later submit finds nothing left to run.
                        val onUnlocked = activity.accessDeniedCallback
                        activity.accessDeniedCallback = null
                        activity.accessGrantedCallback = null
                        onUnlocked?.invoke()
                    } else {
                        // A wrong PIN clears the field and shows a short toast, leaving the
                        // callbacks in place.
                        editText.setText("")
                        Toast.makeText(activity, "Incorrect PIN", Toast.LENGTH_SHORT).show()
                    }
                }
                return Unit
            }
            13 -> {
                val activity = first as SettingsHubActivity
                val recording = second as Recording
                val url = if (!recording.filePath.startsWith("content://", false) &&
                    !recording.filePath.startsWith("file://", false)
                ) {
                    Uri.fromFile(File(recording.filePath)).toString()
                } else {
                    recording.filePath
                }
                // A recording titled "Live" is shown by channel name alone; others read "title -
                // channel".
                val title = if (recording.title == "Live") {
                    recording.channelName
                } else {
                    recording.title + " - " + recording.channelName
                }
                activity.startActivity(
                    Intent(activity, PlayerActivity::class.java)
                        .putExtra("extra_stream_url", url)
                        .putExtra("extra_channel_name", title)
                        .putExtra("extra_content_id", "recording_" + recording.id)
                )
                return Unit
            }
            14 -> {
                ((first as RemoteControlController).second as SharedPreferences).edit().remove("paired_clients").apply()
                (second as SettingsHubActivity).showRemoteSettings("remote:phone_pair")
                return Unit
            }
            15 -> {
                val activity = second as SettingsHubActivity
                val playlistId = first as Long?
                if (playlistId != null) {
                    // With an id, the playlist detail opens from a coroutine on the activity's
                    // lifecycle scope; a null id shows the playlist list instead.
                    activity.lifecycleScope.launch { OpenPlaylistDetailAtUserAgent(activity, playlistId).run() }
                } else {
                    activity.showPlaylists(null)
                }
                return Unit
            }
            16 -> {
                val card = first as SportsHighlightCard
                // The video id is extracted from the card's field, falling back to the trimmed raw
                // field. A non-blank id opens the video app intent; otherwise the card's event
                // opens, and a card with neither returns null.
                val videoId = SportsYouTube.videoId(card.videoId) ?: card.videoId.trim()
                val activity = second as SportsHubActivity
                if (!videoId.isBlank()) {
                    activity.startActivity(SportsYouTube.appIntent(videoId))
                } else {
                    val event = card.event ?: return null
                    activity.openEvent(event, activity.dayLabelFor(event))
                }
                return Unit
            }
            17 -> {
                val activity = first as SportsHubActivity
                val task = second as Runnable
                // Removing before posting leaves one copy of the runnable queued on the list, so
                // repeated calls collapse into one later run.
                activity.list.removeCallbacks(task)
                activity.list.post(task)
                return Unit
            }
            18 -> {
                val activity = second as SportsHubActivity
                // Pinned sport names are joined with " · ". If none are pinned, a hint is shown
                // instead, and the quick bar is refreshed either way.
                val pinned = activity.pinnedSportNames().joinToString(" \u00b7 ")
                val label = if (pinned.isBlank()) "None pinned \u00b7 choose up to 3" else pinned
                (first as TextView).text = label
                activity.refreshQuickBar()
                return Unit
            }
            19 -> {
                (first as SportsHubActivity).refreshQuickBar()
                (second as DispatchAction?)?.invoke()
                return Unit
            }
            20 -> {
                val activity = first as VodSearchActivity
                // A finishing or destroyed activity is skipped, so no repository or load starts
                // for a screen that is going away; savedState may be null.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.searchService = ItemCacheRepository(activity)
                    val scope = activity.lifecycleScope
                    val savedState = second as Bundle?
                    scope.launch { VodSearchSetup(activity, savedState).load() }
                }
                return Unit
            }
            // Returns the media source the factory builds for this item.
            21 -> return (first as RewindMediaSourceFactory).createMediaSource(second as MediaItem)
            // True when the pattern matches anywhere in the string, not only when it matches the
            // whole string.
            22 -> return (first as Regex).containsMatchIn(second as String)
            23 -> {
                val registry = first as ConstraintTracker<Any?>
                val subscriber = second as ConstraintListener<Any?>
                // Detaches the listener from the tracker.
                registry.removeListener(subscriber)
                return Unit
            }
            24 -> {
                (first as EpgSettingsStore).prefs
                    .unregisterOnSharedPreferenceChangeListener(second as SourceCompletionListener)
                return Unit
            }
            25 -> {
                (first as EpgSettingsStore).prefs.unregisterOnSharedPreferenceChangeListener(second as PrefsChangeListener)
                return Unit
            }
            26 -> {
                val playlistId = (first as PlaylistEntity).id
                val stream = second as VodStream
                // Blank cast or director counts as missing. The cached VOD detail is read only
                // when one of them is missing, and it fills only the missing side, e.g. cast "A,
                // B" with a blank director gives ("A, B", detail director or null).
                val cast = stream.cast?.takeUnless { it.isBlank() }
                val director = stream.director?.takeUnless { it.isBlank() }
                // Only fetch details when the stream lacks cast or director
                val detail = if (cast != null && director != null) {
                    null
                } else {
                    MetaLookup.getCachedVodDetail(playlistId, stream.vodId, stream.name)
                }
                return Pair(cast ?: detail?.cast, director ?: detail?.director)
            }
            27 -> {
                val playlistId = (first as PlaylistEntity).id
                val series = second as SeriesItem
                // Same rule as kind 26, but for a series, using the cached series info.
                val cast = series.cast?.takeUnless { it.isBlank() }
                val director = series.director?.takeUnless { it.isBlank() }
                // Only fetch details when the series lacks cast or director
                val info = if (cast != null && director != null) {
                    null
                } else {
                    MetaLookup.getCachedSeriesInfo(playlistId, series.seriesId, series.name)
                }
                return Pair(cast ?: info?.cast, director ?: info?.director)
            }
            else -> {
                // Any kind not handled above, including negative values and values over 27,
                // decrypts the playlist's stored password with the repository's context.
                val context = (second as ItemCacheRepository).context
                val entity = first as PlaylistEntity
                return SecureStringStore.decrypt(context, entity.password)
            }
        }
    }

    /**
     * Builds a kind 5 action that passes controller to the given one-argument function; like the
     * kind 4 constructor, it accepts only a Lambda instance.
     */
    constructor(action: Function1<*, *>, controller: DialogController) : super(0) {
        kind = 5
        first = action as Lambda<*>
        second = controller
    }

    /**
     * Takes any kind without checking that the slots suit it; the hero branch uses it to rebuild a
     * kind 3 action after a fetch.
     */
    constructor(first: Any?, kind: Int, second: Any?) : super(0) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    /**
     * Builds kind 7 with the activity in first and the follow-up in second, the reverse of the
     * other fixed-kind constructors, which put the action first.
     */
    constructor(activity: SettingsHubActivity, action: Function0<*>) : super(0) {
        kind = 7
        first = activity
        second = action as Lambda<*>
    }
}
