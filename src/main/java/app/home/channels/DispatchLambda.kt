package app.home.channels

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Runs one of two unrelated actions, chosen by variant. Variant 0 casts target to TvHomeActivity
 * and obj to a category list. Variant 2 casts target to ChannelStateStore and obj to a String.
 * flag picks the branch inside each one, and a mismatched target or argument type throws
 * ClassCastException at the cast.
 */
class DispatchLambda(
    @JvmField val variant: Int,
    @JvmField val target: Any?,
    @JvmField val flag: Boolean,
) : Lambda<Any>(1), (Any?) -> Any {

    /**
     * Only widens the activity to Any and forwards to the primary constructor, so both
     * constructors build the same object.
     */
    constructor(variant: Int, activity: androidx.appcompat.app.AppCompatActivity, flag: Boolean) : this(variant, activity as Any, flag)

    /**
     * The cast of obj to List<Category> is unchecked, so a list holding other element types only
     * fails later, when an element is read as a Category.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?): Any {
        // Variants 0 and 2 return Unit, as does any other value.
        when (variant) {
            // Variant 0 first pushes the list to the category adapter and the channel list
            // controller, then runs at most one startup path: the PIN-verified path, or the
            // pending channel, group or selection restore paths, or a re-resolve of the current
            // selection.
            0 -> {
                val favouriteCategories = obj as List<Category>
                val g = target as TvHomeActivity
                g.categoryAdapter.submitCategories(favouriteCategories)
                // "uimode" is the UI mode service name. The as? cast gives null if the service is
                // not a UiModeManager, and the TV decision then rests on the two system features
                // alone.
                val uiModeManager = g.getSystemService("uimode") as? UiModeManager
                // Either the television UI mode or one of the two
                // TV features marks the device as TV.
                val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    g.packageManager.let {
                        it.hasSystemFeature("android.software.leanback") ||
                            it.hasSystemFeature("android.hardware.type.television")
                    }
                // Off TV, the controller gets a playlist name and the unfiltered original
                // categories. On TV it gets the same list as the adapter.
                if (!isTv) {
                    val playlistRepo = g.viewModel.playlists
                    val sp = g.getSharedPreferences("active_playlist_store", Context.MODE_PRIVATE)
                    // A missing key and any stored id of 0 or below both end as no active
                    // playlist. For example, a stored 0 becomes -1 via storedActiveId and then
                    // null.
                    val storedActiveId = if (sp.contains("active_playlist_id")) sp.getLong("active_playlist_id", -1L) else -1L
                    val activePlaylistId: Long? = if (storedActiveId > 0) storedActiveId else null
                    var activePlaylist: PlaylistEntity? = null
                    if (activePlaylistId != null) {
                        val targetId = activePlaylistId
                        // Linear scan where the first playlist with a matching id wins, so a
                        // duplicate id later in the list is ignored.
                        for (next in playlistRepo) {
                            if (next.id == targetId) {
                                activePlaylist = next
                                break
                            }
                        }
                    }
                    // A stored id that matches no current playlist is removed, so later calls fall
                    // straight to the single-playlist or "All Playlists" name.
                    if (activePlaylistId != null && activePlaylist == null) {
                        g.getSharedPreferences("active_playlist_store", Context.MODE_PRIVATE).edit().remove("active_playlist_id").apply()
                    }
                    // Name precedence is the active playlist's label, then the only playlist's
                    // label, then "All Playlists". For example, no active id with two playlists,
                    // or with none at all, gives "All Playlists".
                    val effectiveName = activePlaylist?.label
                        ?: if (playlistRepo.size == 1) playlistRepo[0].label else "All Playlists"
                    g.channelListController?.setPlaylistName(effectiveName)
                    g.channelListController?.let { controller ->
                        var originalCategories = g.viewModel.originalCategories()
                        if (originalCategories.isEmpty()) {
                            originalCategories = favouriteCategories
                        }
                        controller.setCategories(originalCategories)
                    }
                } else {
                    g.channelListController?.setCategories(favouriteCategories)
                }

                // Clearing isPinVerified makes this path run once per verification. An empty list
                // skips it and leaves the flag set for a later call.
                if (g.isPinVerified && favouriteCategories.isNotEmpty()) {
                    g.isPinVerified = false
                    g.startupPending = true
                    g.resumed = true
                    g.categoryRailFocused = false

                    val recycler = g.findViewById<View>(R.id.recyclerCategories)
                    if (recycler != null) {
                        val lp = recycler.layoutParams
                        // dpToPx converts 48 dp to pixels. The layout params are reassigned so the
                        // new width takes effect.
                        lp.width = g.dpToPx(48.0f)
                        recycler.layoutParams = lp
                    }
                    g.setCategoryPanelVisible(true, true)

                    // indexOfFirst gives -1 when no "HEADER_ALL" entry exists, and maxOf turns
                    // that into 0. For example, [News, Sport] with no header focuses position 0,
                    // News.
                    val allCategoryIndex = favouriteCategories.indexOfFirst { it.categoryId == "HEADER_ALL" }
                    val safeIndex = maxOf(allCategoryIndex, 0)

                    // Only non-header categories that parental prefs do not lock can be
                    // auto-selected.
                    val availableCategories = ArrayList<Category>()
                    for (cat in favouriteCategories) {
                        if (!cat.isHeader && !g.parentalPrefs.isCategoryLocked(cat.categoryId)) {
                            availableCategories.add(cat)
                        }
                    }

                    // The favourites pin is preferred and otherwise the first available category
                    // is taken. If every entry is a header or locked, nothing is selected, but
                    // focus and the EPG refresh still happen.
                    var defaultCategory: Category? = null
                    for (cat in availableCategories) {
                        if (cat.isFavouritesPin) {
                            defaultCategory = cat
                            break
                        }
                    }
                    if (defaultCategory == null) {
                        defaultCategory = availableCategories.firstOrNull()
                    }

                    if (defaultCategory != null) {
                        g.selectCategory(defaultCategory, true, false, false)
                    }

                    // The list is non-empty here, so safeIndex is always a valid index and
                    // getOrNull returns an element.
                    g.lastCategory = favouriteCategories.getOrNull(safeIndex)
                    g.categoryAdapter.focusPosition(safeIndex, 0)
                    TvHomeActivity.scheduleEpgRefresh(g)
                } else {
                    // The channel restore runs once: pendingChannelRestore and pendingForce are
                    // both cleared before the attempt, whatever its result.
                    if (g.pendingChannelRestore && favouriteCategories.isNotEmpty()) {
                        g.pendingChannelRestore = false
                        g.startupPending = true
                        val forceRefresh = g.pendingForce
                        g.pendingForce = false

                        // On success the group restore is cancelled too, and the call returns
                        // early, skipping the highlight update and the empty-list EPG refresh.
                        if (g.applyStartupCategory(forceRefresh)) {
                            g.pendingGroupRestore = false
                            return Unit
                        }

                        // On failure a forced request reloads the profile. startupPending is then
                        // reset so the block below can still run a group or selection restore.
                        if (forceRefresh) {
                            g.loadActiveProfile(true)
                        }
                        g.startupPending = false
                    }

                    val hasCategories = favouriteCategories.isNotEmpty()
                    // Three cases follow: not pending with categories restores a group or
                    // selection, pending with categories re-resolves the current selection, and no
                    // categories does neither.
                    if (!g.startupPending && hasCategories) {
                        if (g.pendingGroupRestore) {
                            g.startupPending = true
                            g.pendingGroupRestore = false
                            g.resumed = true
                            g.categoryRailFocused = false

                            // currentFocus can be null, so the decor view's findFocus is tried as
                            // a second source of the focused view.
                            var focusedView: View? = g.currentFocus
                            if (focusedView == null) {
                                val window = g.window
                                if (window != null) {
                                    val decorView: View? = window.decorView
                                    focusedView = decorView?.findFocus()
                                }
                            }

                            // Where focus sits decides two things: whether the category panel is
                            // forced open, and whether the rail's focus is moved below.
                            val inEpgRows = focusedView != null && TvHomeActivity.isDescendantOf(focusedView, g.recyclerEpgRows)
                            val inCategoryRail = focusedView != null &&
                                TvHomeActivity.isDescendantOf(focusedView, g.findViewById<View>(R.id.recyclerCategories))

                            // The panel is opened only when focus is outside the EPG rows and no
                            // active category is set.
                            if (!inEpgRows && g.activeCategoryId == null) {
                                g.setCategoryPanelVisible(true, true)
                            }

                            val headerIndex = favouriteCategories.indexOfFirst { it.categoryId == "HEADER_ALL" }
                            val safeHeaderIndex = maxOf(headerIndex, 0)

                            // A selection that already has EPG rows loaded is left as it is
                            val selectionLoaded = g.selectedCategory != null && g.selectedChannel != null &&
                                g.epgRowAdapter.rows.isNotEmpty()
                            // Preference order is the saved category id, then the favourites pin,
                            // then the first of the same filtered list.
                            if (!selectionLoaded && g.activeCategoryId == null) {
                                // Same preference as the PIN path, except a saved category id that
                                // is still unlocked wins first.
                                val savedCatId = g.prefsManager.prefs.getString("last_selected_category_id", null)
                                val filteredCats = ArrayList<Category>()
                                for (c in favouriteCategories) {
                                    if (!c.isHeader && !g.parentalPrefs.isCategoryLocked(c.categoryId)) {
                                        filteredCats.add(c)
                                    }
                                }

                                var targetCat: Category? = null
                                for (c in filteredCats) {
                                    if (c.categoryId == savedCatId) {
                                        targetCat = c
                                        break
                                    }
                                }
                                if (targetCat == null) {
                                    for (c in filteredCats) {
                                        if (c.isFavouritesPin) {
                                            targetCat = c
                                            break
                                        }
                                    }
                                    if (targetCat == null) {
                                        targetCat = filteredCats.firstOrNull()
                                    }
                                }

                                if (targetCat != null) {
                                    // The third argument is true only when no EPG rows are loaded
                                    // yet.
                                    g.selectCategory(targetCat, true, g.epgRowAdapter.rows.isEmpty(), false)
                                }
                            }

                            val recyclerView = g.recyclerCategories
                            // Focus counts as on the header only when the focused view's item
                            // holder sits at the header's adapter position.
                            val focusedChild = recyclerView.findFocus()
                            var focusOnHeader = false
                            if (focusedChild != null) {
                                val containingItem = recyclerView.findContainingItemView(focusedChild)
                                if (containingItem != null) {
                                    val holder = recyclerView.getChildViewHolder(containingItem)
                                    if (holder != null && holder.bindingAdapterPosition == safeHeaderIndex) {
                                        focusOnHeader = true
                                    }
                                }
                            }

                            // suppressCategorySync blocks both the lastCategory update and the
                            // focus move.
                            if (!g.suppressCategorySync) {
                                g.lastCategory = favouriteCategories.getOrNull(safeHeaderIndex)
                            }
                            // Focus is moved to the header only if it is not already in the rail,
                            // in the EPG rows or on the header. For example, a user scrolling EPG
                            // rows keeps their focus.
                            if (!g.suppressCategorySync && !inCategoryRail && !inEpgRows && !focusOnHeader) {
                                g.categoryAdapter.focusPosition(safeHeaderIndex, 0)
                            }
                            TvHomeActivity.scheduleEpgRefresh(g)
                            // Returning here skips updateCategoryHighlight and the empty-list
                            // refresh at the end of this variant.
                            return Unit
                        } else {
                            // A category id held by playlistAdapter takes priority over the one
                            // saved in preferences.
                            val targetCatId = g.playlistAdapter?.categoryId
                                ?: g.prefsManager.prefs.getString("last_selected_category_id", null)

                            g.startupPending = true
                            var matchedCategory: Category? = null
                            // A locked id is never looked up, and locked categories are also
                            // dropped from filteredCats, so a locked target always falls through
                            // to the pin or the first filtered category.
                            if (targetCatId != null && !g.parentalPrefs.isCategoryLocked(targetCatId)) {
                                // The view model's lookup is tried first. The id search in
                                // filteredCats is only a fallback when that returns null.
                                matchedCategory = g.viewModel.findCategory(targetCatId)
                            }

                            val filteredCats = ArrayList<Category>()
                            for (c in favouriteCategories) {
                                if (!c.isHeader && !g.parentalPrefs.isCategoryLocked(c.categoryId)) {
                                    filteredCats.add(c)
                                }
                            }

                            if (matchedCategory == null) {
                                for (c in filteredCats) {
                                    if (c.categoryId == targetCatId) {
                                        matchedCategory = c
                                        break
                                    }
                                }
                                if (matchedCategory == null) {
                                    for (c in filteredCats) {
                                        if (c.isFavouritesPin) {
                                            matchedCategory = c
                                            break
                                        }
                                    }
                                    if (matchedCategory == null) {
                                        matchedCategory = filteredCats.firstOrNull()
                                    }
                                }
                            }

                            g.startupPending = true
                            if (matchedCategory != null) {
                                // flag true moves focus into the channel list and centres the rail
                                // on the category. flag false focuses the rail and defers the EPG
                                // position.
                                if (flag) {
                                    g.categoryRailFocused = false
                                    // playlistAdapter survives only if it belongs to the matched
                                    // category, so its position is reused only then. For example,
                                    // an adapter on category "5" at position 12 with a match on
                                    // "5" gives targetIndex 12, and any other match gives 0.
                                    if (g.playlistAdapter?.categoryId != matchedCategory.categoryId) {
                                        g.playlistAdapter = null
                                    }
                                    val targetIndex = g.playlistAdapter?.position ?: 0
                                    // The position is read before playlistAdapter is cleared, so
                                    // this order must be kept.
                                    g.playlistAdapter = null
                                    g.lastCategory = matchedCategory
                                    g.selectedCategoryId = matchedCategory.categoryId
                                    g.focusedRowIndex = R.id.recyclerChannels
                                    g.categoryScrollPositions.put(matchedCategory.categoryId, targetIndex)
                                    g.lastCategoryKey = matchedCategory.categoryId
                                    g.autoSelectPending = true
                                    g.setCategoryPanelVisible(true, true)
                                    // indexOfCategory can return -1, and maxOf clamps it to 0 so
                                    // scrollToCentre gets a valid position.
                                    val catAdapterIndex = maxOf(g.categoryAdapter.indexOfCategory(matchedCategory.categoryId), 0)

                                    val lm = g.recyclerCategories.layoutManager
                                    // Centring happens only with this layout manager type. Any
                                    // other type leaves the rail's scroll position as it is.
                                    if (lm is CentreScrollLinearLayoutManager) {
                                        lm.scrollToCentre(catAdapterIndex)
                                    }

                                    val recyclerChannels = g.findViewById<View>(R.id.recyclerChannels)
                                    if (recyclerChannels != null) {
                                        recyclerChannels.requestFocus()
                                    }
                                    g.selectCategory(matchedCategory, true, false, false)
                                    TvHomeActivity.scheduleEpgRefresh(g)
                                } else {
                                    g.categoryRailFocused = true
                                    if (g.playlistAdapter?.categoryId != matchedCategory.categoryId) {
                                        g.playlistAdapter = null
                                    }
                                    g.lastCategory = matchedCategory
                                    g.selectedCategoryId = matchedCategory.categoryId
                                    g.activeCategoryId = matchedCategory.categoryId
                                    // Unlike the flag branch, playlistAdapter is not cleared here.
                                    // Its position, or 0, is stored as pendingEpgIndex instead.
                                    g.pendingEpgIndex = g.playlistAdapter?.position ?: 0
                                    g.selectCategory(matchedCategory, false, false, false)
                                }
                            } else {
                                // With no usable category, focus goes to the first rail item.
                                g.categoryAdapter.focusPosition(0, 0)
                                TvHomeActivity.scheduleEpgRefresh(g)
                            }
                        }
                        g.updateCategoryHighlight()
                    } else if (g.startupPending && hasCategories) {
                        val currentCategory = g.selectedCategory
                        if (currentCategory != null && !currentCategory.isHeader) {
                            var sourceCats = g.viewModel.originalCategories()
                            if (sourceCats.isEmpty()) {
                                sourceCats = favouriteCategories
                            }
                            var newCategoryObj: Category? = null
                            for (c in sourceCats) {
                                if (c.categoryId == currentCategory.categoryId) {
                                    newCategoryObj = c
                                    break
                                }
                            }

                            // If the selected category is gone, the first unlocked non-header
                            // entry is selected with all three flags true.
                            if (newCategoryObj == null) {
                                var fallbackCat: Category? = null
                                for (c in favouriteCategories) {
                                    if (!c.isHeader && !g.parentalPrefs.isCategoryLocked(c.categoryId)) {
                                        fallbackCat = c
                                        break
                                    }
                                }
                                if (fallbackCat != null) {
                                    g.selectCategory(fallbackCat, true, true, true)
                                }
                            } else if (newCategoryObj.categoryName != currentCategory.categoryName) {
                                g.selectedCategory = newCategoryObj
                            }
                        }
                        g.updateCategoryHighlight()
                    }

                    // An empty list never enters the branches above, so this is where it still
                    // schedules an EPG refresh.
                    if (favouriteCategories.isEmpty()) {
                        TvHomeActivity.scheduleEpgRefresh(g)
                    }
                }
                return Unit
            }
            // Variant 2 expects "longId-intIndex" split at the first '-'. For example, "42-3"
            // gives 42 and 3, and "42--3" gives 42 and -3.
            2 -> {
                val pairKey = obj as String
                val splitPos = pairKey.indexOf('-')
                // A '-' at position 0 or no '-' at all is ignored, as is any part that fails to
                // parse.
                if (splitPos > 0) {
                    val p1 = pairKey.substring(0, splitPos)
                    val longVal = p1.toLongOrNull()
                    val p2 = pairKey.substring(splitPos + 1)
                    val intVal = p2.toIntOrNull()
                    if (longVal != null && intVal != null) {
                        val stateStore = target as ChannelStateStore
                        // flag chooses which state is cleared: blocked when true, hidden when
                        // false. Both calls pass false.
                        if (flag) {
                            stateStore.setBlocked(longVal, intVal, false)
                        } else {
                            stateStore.setHidden(longVal, intVal, false)
                        }
                    }
                }
                return Unit
            }
            else -> return Unit
        }
    }
}
