/*
 * One callback type whose integer kind, fixed at construction, picks what invoke does with an
 * untyped value. Every branch reads from or changes the activity: focus and panels, category
 * lookup and selection, playback and previews, guide scrolling, image picking. Each branch casts
 * value to the type it expects, so a wrong type throws ClassCastException. Most branches return
 * Unit. Kind 0 returns a Boolean, 12 returns the catch-up check, and 14 and above return pixels.
 */
package app.home.channels

import android.view.View
import androidx.core.view.ViewCompat
import app.ui.AlertDialogBuilder
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

class TvHomeCallbacks(
    private val activity: TvHomeActivity,
    private val kind: Int
) : (Any?) -> Any? {

  override fun invoke(value: Any?): Any {

    return when (kind) {

      /* 0  move focus according to the source tag */
      0 -> {
        val zone = value as String
        // The "rail" zone focuses the preview card. The result is requestFocus's Boolean, or false
        // when the card is not found.
        if (zone == "rail") {
          activity.findViewById<View>(R.id.previewCard)?.requestFocus() ?: false
        } else if (zone == "categories") {
          // The category panel is made visible before its first item is focused.
          if (!activity.categoryPanelVisible) {
            activity.setCategoryPanelVisible(true, false)
          }
          CategoryAdapter.ACCENT_COLOR
          activity.categoryAdapter.focusPosition(0, 0)
          true
        } else {
          // Any other zone goes to the first guide row. With no rows it falls back to the first
          // category.
          if (activity.epgRowAdapter.rows.size > 0) {
            activity.epgRowAdapter.scrollToPosition(0, 0)
          } else {
            if (!activity.categoryPanelVisible) {
              activity.setCategoryPanelVisible(true, false)
            }
            CategoryAdapter.ACCENT_COLOR
            activity.categoryAdapter.focusPosition(0, 0)
          }
          true
        }
      }

      /* 1  pass the flag to the category adapter and the channel list insets */
      1 -> {
        val reduceHeight = value as Boolean
        activity.categoryAdapter.isSelectedState = reduceHeight
        val mgr = activity.channelListController
        // Writing the flag and requesting insets happens only on a change, so repeated calls with
        // the same value trigger no inset pass.
        if (mgr != null && mgr.noStatusInset != reduceHeight) {
          mgr.noStatusInset = reduceHeight
          mgr.rootContainer?.let { root ->
            @Suppress("DEPRECATION")
            ViewCompat.requestApplyInsets(root)
          }
        }
        Unit
      }

      /* 2  show a preview playback status message */
      2 -> {
        val channel = value as String
        // Playback state is released before the message is shown in the preview status view.
        PlaybackState.release(false)
        activity.previewPlaybackStatus.apply {
          text = channel
          visibility = View.VISIBLE
        }
        Unit
      }

      /* 3  group options dialog for a category */
      3 -> {
        val item = value as CategoryWithCount
        // The lookup uses the current categories, or the live ones when that list is empty, or
        // nothing when those are null. It matches by id first, then by trimmed name, so an item
        // named " News " finds "News".
        fun findCategory() : Category? {
           return (activity.viewModel.currentCategories().let { list ->
              if (list.isEmpty()) activity.viewModel.categoriesLive.value else list
            } ?: emptyList<Category>()).let { categories ->
                categories.firstOrNull { it.categoryId == item.id } ?: categories.firstOrNull {
                    it.categoryName.trim() == item.name.trim()
                }
            }
        }
        
        findCategory()?.let { category ->
          val groupId = if (category.isFavouritesPin) "__favourites__" else category.originalCategoryId.ifBlank { category.categoryId }
          AlertDialogBuilder(activity).apply {
            setTitle(item.name)
            setItems(arrayOf("Manage groups and channels", "Group options")) { _, which ->
              when (which) {
                // The group dialog opens with a fresh state store, no channel list, no scroll
                // target, an empty pending set and no focus key.
                0 -> GroupDialogLauncher.showChannelGroupDialog(
                    ChannelStateStore(activity),
                    category.isFavouritesPin,
                    null,
                    activity,
                    activity.channelListContainer,
                    null,
                    activity.groupSettingsStore,
                    category.playlistId ?: 0L,
                    groupId,
                    HashSet(),
                    null
                )
                1 -> LineupDialogBuilder(
                    activity,
                    category.playlistId ?: 0L,
                    groupId,
                    category.categoryName,
                    activity.groupSettingsStore,
                    activity.pinManager
                ) {
                    // When the options dialog calls back, this clears the activity's saved
                    // categories.
                    activity.savedCategories = null
                }.showGroupOptionsDialog()
              }
            }
            show()
          }
        }
        Unit
      }

      /* 4  reload the selected category with the given value */
      4 -> {
        val mode = (value as Number).toInt()
        activity.selectedCategory?.let {
          TvHomeActivity.loadCategoryProgrammes(activity, it, mode)
        }
        Unit
      }

      /* 5  select a category */
      5 -> {
        val item = value as CategoryWithCount
        val category = (activity.viewModel.currentCategories().let { list ->
          if (list.isEmpty()) activity.viewModel.categoriesLive.value else list
        } ?: emptyList<Category>()).let { list ->
          list.firstOrNull { it.categoryId == item.id } ?: list.firstOrNull {
            it.categoryName.trim() == item.name.trim()
          }
        }
        category?.let {
          // Reloading from the source happens only when the guide has no rows yet.
          val useBatches = activity.epgRowAdapter.rows.isEmpty()
          activity.selectCategory(it, forceReload = false, reloadFromSource = useBatches, keepPreview = false)
        }
        Unit
      }

      /* 6  play a channel */
      6 -> {
        val channel = value as Channel
        activity.playChannelFromSource(channel)
        Unit
      }

      /* 7  play a channel */
      7 -> {
        val channel = value as Channel
        activity.playChannel(channel, null, false)
        Unit
      }

      /* 8  update the preview with the programme airing now */
      8 -> {
        val channel = value as Channel
        // Epoch seconds, to match the segments' Unix times.
        val now = System.currentTimeMillis() / 1000
        val programme = activity.epgRowAdapter.rows
          .firstOrNull { it.channel.playlistId == channel.playlistId && it.channel.streamId == channel.streamId }
          ?.segments
          ?.firstOrNull { segment ->
            !(now >= segment.endUnix || segment.startUnix > now || segment.programme == null)
          }
          ?.programme
        activity.updatePreview(channel, programme)
        Unit
      }

      /* 9  category focused */
      9 -> {
        val category = value as Category
        // Focus is acted on only when there is no saved category id, and either no focus runnable
        // is pending or the category is the selected one.
        if (activity.savedCategoryId == null && (activity.pendingFocusRunnable == null || category.categoryId == activity.selectedCategoryId)) {
          val panelVisible = activity.categoryPanelVisible
          if (panelVisible) {
            activity.lastCategory = category
          }
          // While the rail-focus flag is set, this returns early when the panel is hidden, nothing
          // is selected, or the same category is focused again. Otherwise the flag is cleared
          // below.
          if (activity.categoryRailFocused) {
            if (!panelVisible || activity.selectedCategory == null) {
              return Unit
            }
            val id = category.categoryId
            val selected = activity.selectedCategory
            if (id == (if (selected != null) selected.categoryId else null)) {
              return Unit
            }
          }
          activity.categoryRailFocused = false
          activity.lastCategory = category
          if (category.categoryId != "HEADER_ALL") {
            activity.dpadPressed = true
          }
          // A header is recorded as the last category but is never selected.
          if (category.isHeader) {
            return Unit
          }

          // With a playlist pending, only the id is recorded and nothing is reloaded.
          if (activity.pendingPlaylistId != null) {
            activity.selectedCategoryId = category.categoryId
          } else {
            if (category.categoryId != activity.lastCategoryKey) {
              activity.autoSelectPending = false
            }
            activity.selectedCategoryId = category.categoryId
            activity.selectCategory(category, forceReload = true, reloadFromSource = false, keepPreview = false)
          }
        }
        Unit
      }

      /* 10  category activated */
      10 -> {
        val category = value as Category
        activity.onCategoryActivated(category)
        Unit
      }

      /* 11  shift the guide window to the given start time */
      11 -> {
        val windowStart = (value as Number).toLong()
        // Seconds become minutes, then 3 dp per minute. A window 1800 s after the last focus time
        // gives 30 minutes and dpToPx(90). Integer division drops partial minutes.
        val offsetMinutes = ((windowStart - activity.lastFocusTime) / 60) * 3
        val shiftPx = activity.dpToPx(offsetMinutes)
        // The scroll value is set only when it changes, animated according to the appearance
        // setting.
        if (shiftPx != activity.epgScrollController.value) {
          activity.epgScrollController.setValue(
              shiftPx, "shiftGuideWindow(Right/Left)", 
              activity.appearanceSettings.isAnimatedChannelScrolling()
          )
        }
        Unit
      }

      /* 12  catch-up check for a channel */
      12 -> {
        val channel = value as Channel
        activity.hasCatchup(channel)
      }

      /* 13  pick an image and keep the callback for the result */
      13 -> {
        // The callback is stored on the activity before the picker opens for any image MIME type.
        val callback = value as (Any?) -> Unit
        activity.pendingImageCallback = callback
        activity.imagePicker.launch(arrayOf("image/*"))
        Unit
      }

      /* 14  dp to px */
      14 -> {
        // Pixels are dp times density, truncated, so 100 at density 1.5 gives 150.
        val screenWidth = (value as Number).toInt()
        (screenWidth * activity.resources.displayMetrics.density).toInt()
      }

      /* dp to px */
      else -> {
        // Any kind not listed above performs the same dp-to-px conversion.
        val screenWidth = (value as Number).toInt()
        (screenWidth * activity.resources.displayMetrics.density).toInt()
      }
    }
  }
}
