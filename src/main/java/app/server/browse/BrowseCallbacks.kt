/*
 * Routes browse-screen events to ServersBrowseActivity: the constructor's kind picks one branch of
 * invoke, which casts the single argument to the type that branch expects and then calls into the
 * activity. Kinds 0 to 7 take a MetaPreview, ResumePlaybackEntity or String. Kind 8 takes a String
 * and rebuilds the server store and repository before resetting the screen. Kinds 9, 10 and any
 * other value take a BrowseItem. An argument of the wrong type for the kind throws
 * ClassCastException at the cast.
 */
package app.server.browse

import app.addon.ui.BrowseItem
import app.addon.ui.CatalogItem
import app.addon.ui.CollectionFolderItem
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
import android.content.Intent
import kotlin.jvm.internal.Lambda
import app.search.DispatchAction
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.server.ServerStore
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Callbacks of [ServersBrowseActivity]; [kind] selects which callback this instance runs.
 */
class BrowseCallbacks(@JvmField val activity: ServersBrowseActivity, @JvmField val kind: Int) : Lambda<Unit>(1), (Any?) -> Unit {
    override fun invoke(t: Any?) {
        // The when is an expression, so every branch ends in Unit to give invoke its return value.
        return when (kind) {
            0 -> {
                t as MetaPreview
                ServersBrowseActivity.openPreview(activity, t)
                Unit
            }
            1 -> {
                t as MetaPreview
                // Cached full metadata for this type and id, when present, overrides the preview
                // field by field; a null from the cache leaves every value coming from the
                // preview.
                val meta = AddonMetaCache.get(t.type, t.id)
                val releasedRaw = meta?.released ?: t.released
                val yearRaw = meta?.year ?: t.year
                val runtimeRaw = meta?.runtime ?: t.runtime
                // Cached lists count only when non-empty, so an empty cached genre list falls back
                // to the preview's genres instead of blanking them.
                val genresFinal = meta?.genres?.takeIf { it.isNotEmpty() } ?: t.genres
                val metaLine = AddonMetaFormat.metaLine(
                    releasedRaw,
                    yearRaw,
                    runtimeRaw,
                    genresFinal,
                    false,
                )
                val castFinal = meta?.castNames?.takeIf { it.isNotEmpty() } ?: t.castNames
                // At most six names are joined: with names A and B this gives "Cast: A, B", and
                // with no names castLine stays null, so the extra is null.
                val castLine = castFinal.take(6).takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "Cast: $it" }
                val directorFinal = meta?.directorNames?.takeIf { it.isNotEmpty() } ?: t.directorNames
                // Same pattern, capped at three names and prefixed with "Director:".
                val directorLine = directorFinal.take(3).takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "Director: $it" }

                val intent = Intent(activity, AddonStreamsActivity::class.java)
                // These key strings are what the streams screen receives, so renaming one changes
                // which extra it gets.
                intent.putExtra("extra_addon_force_manual", true)
                intent.putExtra("extra_addon_type", t.type)
                intent.putExtra("extra_addon_id", t.id)
                intent.putExtra("extra_addon_name", meta?.name ?: t.name)
                intent.putExtra("extra_addon_poster", meta?.poster ?: t.poster)
                intent.putExtra("extra_addon_background", meta?.background ?: t.background)
                intent.putExtra("extra_addon_logo", meta?.logo ?: t.logo)
                intent.putExtra("extra_addon_rating", meta?.imdbRating ?: t.imdbRating)
                intent.putExtra("extra_addon_meta", metaLine)
                intent.putExtra("extra_addon_cast", castLine)
                intent.putExtra("extra_addon_director", directorLine)
                intent.putExtra("extra_addon_synopsis", meta?.description ?: t.description)
                activity.startActivity(intent)
                // Passing 0 for both animations starts the streams screen with no transition
                // animation.
                activity.overridePendingTransition(0, 0)
                Unit
            }
            2 -> {
                t as ResumePlaybackEntity
                // Kinds 2 and 4 pass opposite flag pairs to playResumeEntity, (false, true) here
                // and (true, false) there.
                activity.playResumeEntity(t, false, true)
                Unit
            }
            3 -> {
                t as ResumePlaybackEntity
                ServersBrowseActivity.openResumeDetail(activity, t)
                Unit
            }
            4 -> {
                t as ResumePlaybackEntity
                activity.playResumeEntity(t, true, false)
                Unit
            }
            5 -> {
                t as String
                // Removes the home adapter content keyed by the given string.
                activity.homeAdapter.removeContent(t)
                Unit
            }
            6 -> {
                t as MetaPreview
                ServersBrowseActivity.openPreview(activity, t)
                Unit
            }
            7 -> {
                t as MetaPreview
                activity.contentMenu.showPreviewMenu(t)
                Unit
            }
            8 -> {
                t as String
                // Rebuild the server store and repository, then reset the screen state.
                activity.store = ServerStore(activity)
                activity.repo = ServerRepository(activity, activity.store)
                activity.rootViewId = R.id.server_browse_root
                // onReady is optional and is skipped when null.
                activity.onReady?.invoke()
                activity.resetViews()
                // Focus is applied only when a pending target is set.
                if (activity.pendingFocus != null) {
                    activity.applyPendingFocus()
                }
                // Selection, items, search query and loading flag are cleared before the adapter
                // is reset, so showSections runs only after all of this state is cleared.
                activity.selectedItem = null
                activity.items = emptyList()
                activity.searchQuery = ""
                activity.loading = false
                activity.homeAdapter.resetState()
                activity.showSections()
                Unit
            }
            9 -> {
                t as BrowseItem
                // Catalog cards open their preview, see-all cards open their category, and next-up
                // episodes go through openNextUp; collection folders and any other type do
                // nothing.
                when (t) {
                    is CatalogItem -> ServersBrowseActivity.openPreview(activity, t.preview)
                    is ResumeItem -> {
                        // Resume items either play at once with both flags false or open their
                        // detail screen, depending on the layout's continueWatchingAutoPlay
                        // setting.
                        if (activity.layout.continueWatchingAutoPlay) {
                            activity.playResumeEntity(t.entity, false, false)
                        } else {
                            ServersBrowseActivity.openResumeDetail(activity, t.entity)
                        }
                    }
                    is NextUpEpisode -> {
                        ServersBrowseActivity.openNextUp(activity, t)
                    }
                    is SeeAllCategory -> {
                        activity.openCategory(t)
                    }
                    is CollectionFolderItem -> Unit
                    else -> Unit
                }
                Unit
            }
            10 -> {
                t as BrowseItem
                // The item is wrapped with the code 3 and the activity in a DispatchAction, which
                // is handed to dispatchAction.
                ServersBrowseActivity.dispatchAction(activity, DispatchAction(t, 3, activity))
                Unit
            }
            else -> {
                t as BrowseItem
                // Any kind above 10 lands here: catalog and resume items open their content menus,
                // while next-up and see-all items act as in kind 9.
                when (t) {
                    is CatalogItem -> activity.contentMenu.showPreviewMenu(t.preview)
                    is ResumeItem -> activity.contentMenu.showResumeMenu(t.entity)
                    is NextUpEpisode -> {
                        ServersBrowseActivity.openNextUp(activity, t)
                    }
                    is SeeAllCategory -> {
                        activity.openCategory(t)
                    }
                    is CollectionFolderItem -> Unit
                    else -> Unit
                }
                Unit
            }
        }
    }
}
