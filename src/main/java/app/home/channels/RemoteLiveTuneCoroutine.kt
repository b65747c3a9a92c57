/*
 * Turns a remote tune request into a playing channel on the home screen. The channel is looked up
 * on the IO dispatcher, and the UI work then resumes on the caller's context. That work picks a
 * category, copies the selection into the activity, the preferences and PlaybackState, starts
 * playback, and can post a delayed fullscreen task. focusChannel keeps posting delayed retries
 * until the EPG rows show the wanted category and a player exists, or index reaches 18. It then
 * focuses the row, records launch state and plays.
 */
package app.home.channels

import androidx.lifecycle.Lifecycle
import app.addon.ui.ActionRunnable
import app.cast.BackgroundTask
import app.remote.PendingRemoteLiveTune
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Resolves the channel of a [PendingRemoteLiveTune] on the IO dispatcher, selects a matching
 * category in [activity] and starts playback of the channel.
 */
internal class RemoteLiveTuneCoroutine(
    private val activity: TvHomeActivity,
    private val params: PendingRemoteLiveTune
) {

    suspend fun invokeSuspend() {
        // After withContext returns, the rest runs on the caller's dispatcher. A null channel ends
        // the call with no state changed.
        val channel = withContext(Dispatchers.IO) { viewModelLoadJob(activity, params) }
        // The lookup can finish after the screen has closed, so a finishing or destroyed activity
        // gets no UI updates.
        if (channel != null && !activity.isFinishing && !activity.isDestroyed) {
            val viewModel = activity.viewModel
            val allCategories = viewModel.allCategories
            val preferredName = params.preferredCategoryName
            // The first match must not be a header or parentally locked, must contain the name
            // case-insensitively, and must be a favourites pin or share the channel's playlist.
            // For example, "news" matches "World News" in the same playlist. The match is then
            // looked up again by id through findCategory.
            val preferred = if (preferredName != null) {
                // Try the preferred category name first if provided
                val match = allCategories.firstOrNull { category ->
                    !category.isHeader &&
                        !activity.parentalPrefs.isCategoryLocked(category.categoryId) &&
                        category.categoryName.contains(preferredName, ignoreCase = true) &&
                        (category.isFavouritesPin || (category.playlistId != null && category.playlistId == channel.playlistId))
                }
                match?.let { viewModel.findCategory(it.categoryId) }
            } else {
                null
            }
            // Fallback order is the preferred match, then findCategoryForChannel(null, channel),
            // then the id from findChannelCategory. If all three are null, cat1 is null.
            val cat1 = preferred ?: viewModel.findCategoryForChannel(null, channel)
                ?: viewModel.findChannelCategory(channel)?.let { category -> viewModel.findCategory(category.categoryId) }
            // These two flags are set even when no category is found.
            activity.initialSelectionDone = true
            activity.focusedViewId = R.id.home_nav_focus
            if (cat1 != null) {
                activity.selectedCategory = cat1
                activity.lastCategory = cat1
                activity.selectedCategoryId = cat1.categoryId
                activity.selectedCategoryId2 = cat1.categoryId
                activity.prefsManager.setLastSelectedCategoryId(cat1.categoryId)
                activity.lastCategoryKey = cat1.categoryId
                activity.autoSelectPending = false
                activity.activeCategoryId = cat1.categoryId
                activity.epgRefreshCallback = Pair(channel.playlistId, channel.streamId)
                PlaybackState.currentCategoryId = cat1.categoryId
                PlaybackState.currentCategoryName = cat1.categoryName
                // A negative index means the adapter does not list the category. Adapter selection
                // and scrolling are skipped, but the highlight update and applyCategory still run.
                val indexOfCategory = activity.categoryAdapter.indexOfCategory(cat1.categoryId)
                if (indexOfCategory >= 0) {
                    activity.categoryAdapter.setSelectedCategory(cat1.categoryId, activity.categoryPanelVisible)
                    (activity.recyclerCategories.layoutManager as? CentreScrollLinearLayoutManager)
                        ?.scrollToCentre(indexOfCategory)
                }
                activity.updateCategoryHighlight()
                activity.applyCategory(cat1, false, true)
                // The category saved here comes from findChannelCategory, so it can differ from
                // cat1 when a preferred name matched.
                activity.saveLastChannel(
                    channel.playlistId,
                    channel.streamId,
                    0,
                    viewModel.findChannelCategory(channel)
                )
            }
            // Channel selection and playback run whether or not a category was found.
            activity.currentChannel = channel
            PlaybackState.currentChannel = channel
            activity.epgRowAdapter.setSelectedChannel(channel.streamId, channel.playlistId)
            activity.startPlayback(channel)
            // The task is posted 60 ms later on the EPG rows view, and cat1 may be null.
            if (params.openFullscreen) {
                activity.recyclerEpgRows.postDelayed(
                    BackgroundTask(activity, cat1, channel, 12), 60L
                )
            }
        }
    }

    companion object {
        /**
         * Selects [channel] in the EPG rows and starts playback. While the rows do not show
         * [category] yet, the call is retried later as long as [index] is below 18.
         */
        fun focusChannel(
            activity: TvHomeActivity,
            category: Category?,
            channel: Channel,
            index: Int
        ) {
            // When the activity is not resumed, the request is dropped and no retry is posted.
            if (!activity.isFinishing && !activity.isDestroyed &&
                activity.lifecycle.currentState >= Lifecycle.State.RESUMED
            ) {
                // This waits only while the EPG adapter's categoryKey differs from the category. A
                // null category never waits.
                val needsWait = category != null && activity.epgRowAdapter.categoryKey != category.categoryId
                // At index 18 or above, it stops waiting and continues with whatever rows and
                // player exist.
                if ((needsWait || PlaybackState.player == null) && index < 18) {
                    activity.recyclerEpgRows.postDelayed(
                        ActionRunnable(index, activity, category, channel, 3),
                        40L
                    )
                    return
                }
                val epgRowAdapter = activity.epgRowAdapter
                // Rows are matched on playlistId and streamId together. The result is -1 when the
                // channel is not among the rows.
                val idx = epgRowAdapter.rows.indexOfFirst { row ->
                    row.channel.playlistId == channel.playlistId && row.channel.streamId == channel.streamId
                }
                // Row focus and launch state are updated only when the row was found and a
                // category is given.
                if (idx >= 0 && category != null) {
                    activity.categoryPositions[category.categoryId] = idx
                    activity.epgRowAdapter.focusedPosition = idx
                    activity.epgRowAdapter.focusChannel(channel.streamId, channel.playlistId)
                    // rowNumber is one-based, so idx 4 gives row 5. A blank streamUrl gives a null
                    // favouriteEpgId.
                    activity.launchState.update(
                        category.categoryId,
                        channel,
                        idx,
                        focusOnCategoryPanel = false,
                        streamName = activity.nameFormatter.getName(
                            channel.playlistId,
                            channel.streamId,
                            channel.name
                        ),
                        categoryName = category.categoryName.trim(),
                        favouriteEpgId = channel.streamUrl.takeIf { it.isNotBlank() },
                        channelName = ChannelHelper.displayName(activity, channel),
                        userAgent = activity.playlistSettings.getSettings(channel.playlistId).userAgent,
                        rowNumber = idx + 1
                    )
                }
                val catIdx = if (category != null) activity.categoryAdapter.indexOfCategory(category.categoryId) else -1
                if (catIdx >= 0) {
                    (activity.recyclerCategories.layoutManager as? CentreScrollLinearLayoutManager)
                        ?.scrollToCentre(catIdx)
                }
                // Selection and playback run even when the row was not found or the category is
                // null.
                activity.updateChannelSelection(channel)
                activity.playChannel(channel, null, preserveLastSelectedChannel = false)
            }
        }
    }
}
