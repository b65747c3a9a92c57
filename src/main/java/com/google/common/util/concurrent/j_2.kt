package com.google.common.util.concurrent

import app.addon.ui.AddonResumeMetaLoader
import browse.BrowseItem
import app.addon.ui.CatalogItem
import app.addon.ui.CollectionFolderItem
import app.addon.ui.MetaLoadCoroutine
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.util.Log

import androidx.core.app.ActivityRecreator
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.room.TransactionExecutor
import androidx.work.ForegroundInfo
import androidx.work.Logger
import androidx.work.WorkInfo
import androidx.work.Worker
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.background.greedy.DelayedWorkTracker
import androidx.work.impl.constraints.listen
import androidx.work.impl.foreground.SystemForegroundDispatcher
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.generationalId
import androidx.work.impl.utils.WorkForegroundRunnable
import androidx.work.impl.utils.futures.SettableFuture

import callbacks.ValueConsumer

import com.google.common.base.MoreObjects
import com.google.common.util.concurrent.internal.InternalFutureFailureAccess
import com.google.common.util.concurrent.internal.InternalFutures

import fonts.TypefaceCallbackHolder
import fonts.TypefaceTarget

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.LimitedDispatcher
import kotlinx.coroutines.launch

import parental.ParentalLimits

import screentime.ScreenTimeTracker

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

import kotlin.coroutines.EmptyCoroutineContext

import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

import v0.l_2
import v0.v_2

// Runnable shared by several call sites; kind selects the task and first/second hold its inputs.
class j_2 : Runnable {
    /**
     * Selects the task. Kinds 0 to 22 have their own branch, and any other value runs the
     * foreground notification update.
     */
    val kind: Int
    val second: Any?
    var first: Any?

    constructor(first: Any?, kind: Int, second: Any?) {
        this.kind = kind
        this.first = first
        this.second = second
    }

    private fun onWorkerResult() {
        val workDescription = first as String
        val wrapper = second as WorkerWrapper
        try {
            // By the time this runs, the result future has completed, so get returns or throws at
            // once.
            val result = wrapper.mWorkerResultFuture.get()
            // A null result logs an error but leaves mResult unchanged.
            if (result == null) {
                Logger.get().error(WorkerWrapper.TAG, wrapper.mWorkSpec.workerClassName + " returned a null result. Treating it as a failure.")
            } else {
                Logger.get().debug(WorkerWrapper.TAG, wrapper.mWorkSpec.workerClassName + " returned a " + result + ".")
                wrapper.mResult = result
            }
        } catch (e: CancellationException) {
            Logger.get().info(WorkerWrapper.TAG, "$workDescription was cancelled", e)
            return
        } catch (e: InterruptedException) {
            Logger.get().error(WorkerWrapper.TAG, "$workDescription failed because it threw an exception/error", e)
            return
        } catch (e: ExecutionException) {
            Logger.get().error(WorkerWrapper.TAG, "$workDescription failed because it threw an exception/error", e)
            return
        } finally {
            // onWorkFinished runs on every path: after a result, after a cancellation, and after
            // either failure.
            wrapper.onWorkFinished()
        }
    }

    private fun scheduleWork() {
        val workSpec = first as WorkSpec
        Logger.get().debug(DelayedWorkTracker.TAG, "Scheduling work " + workSpec.id)
        (second as DelayedWorkTracker).mImmediateScheduler.schedule(workSpec)
    }

    /**
     * Runs the task in first, then keeps taking queued tasks from the limited dispatcher on this
     * same worker. This avoids one dispatch per task while still capping how long one worker holds
     * the thread.
     */
    private fun drainTasks() {
        var fairnessCounter = 0
        while (true) {
            try {
                (first as Runnable).run()
            } catch (e: Throwable) {
                // A failing task is reported to the coroutine exception handler instead of ending
                // the loop, so the tasks queued behind it still run.
                handleCoroutineException(EmptyCoroutineContext, e)
            }
            val limitedDispatcher = second as LimitedDispatcher
            // A null result means the limited dispatcher has released this worker's slot, so the
            // loop must stop without running anything more.
            val next = limitedDispatcher.obtainTaskOrDeallocateWorker() ?: return
            // The next task is stored in first before any re-dispatch below, so the re-dispatched
            // runnable starts with it and the task is never lost between runs.
            first = next
            // give other dispatcher users a turn after a batch of tasks
            if (++fairnessCounter >= 16) {
                val dispatcher = limitedDispatcher.dispatcher
                if (dispatcher.isDispatchNeeded(limitedDispatcher)) {
                    dispatcher.dispatch(limitedDispatcher, this)
                    return
                }
            }
        }
    }

    private fun trackForegroundConstraints() {
        val foregroundDispatcher = second as SystemForegroundDispatcher
        val workSpec = foregroundDispatcher.mWorkManagerImpl.processor.getRunningWorkSpec(first as String)
        // Only a running spec that has constraints gets tracked. Any other case returns with no
        // change.
        if (workSpec != null && workSpec.hasConstraints()) {
            // The spec map and the constraint job map are updated together under mLock, both keyed
            // by the generational id.
            synchronized(foregroundDispatcher.mLock) {
                foregroundDispatcher.mWorkSpecById.put(workSpec.generationalId(), workSpec)
                val job = foregroundDispatcher.mConstraintsTracker.listen(
                    workSpec,
                    foregroundDispatcher.mTaskExecutor.taskCoroutineDispatcher,
                    foregroundDispatcher
                )
                foregroundDispatcher.mTrackedWorkSpecs.put(workSpec.generationalId(), job)
                return
            }
        }
    }

    private fun publishMappedOutput() {
        val observer = second as l_2
        // The whole mapping and publish step happens under the lock, so concurrent runs cannot
        // publish out of order.
        synchronized(observer.c) {
            val input = first as List<WorkSpec.WorkInfoPojo>?
            val output: ArrayList<WorkInfo>?
            if (input != null) {
                output = ArrayList(input.size)
                for (pojo in input) {
                    output.add(pojo.toWorkInfo())
                }
            } else {
                output = null
            }
            val current = observer.a
            // only publish when the mapped value actually changed
            if (current == null && output != null) {
                observer.a = output
                observer.e.postValue(output)
            } else if (current != null && current != output) {
                observer.a = output
                observer.e.postValue(output)
            }
        }
    }

    private fun runTransactionTask() {
        try {
            (second as Runnable).run()
        } finally {
            val executor = first as TransactionExecutor
            synchronized(executor.f) {
                executor.d()
            }
        }
    }

    override fun run() {
        when (this.kind) {
            0 -> {
                val future = first as ListenableFuture<*>
                val callback = second as FutureCallback<Any?>
                // The fast path reads a failure without calling getDone, so no ExecutionException
                // is created for a failed future.
                if (future is InternalFutureFailureAccess) {
                    val failure = InternalFutures.tryInternalFastPathGetFailure(future)
                    if (failure != null) {
                        callback.onFailure(failure)
                        return
                    }
                }
                val value: Any?
                try {
                    // getDone throws when the future is not yet done. Like any other throwable
                    // here, that is passed to onFailure instead of escaping run.
                    value = Futures.getDone(future)
                } catch (e: ExecutionException) {
                    // The callback receives the cause of the ExecutionException, not the wrapper.
                    callback.onFailure(e.cause)
                    return
                } catch (e: Throwable) {
                    callback.onFailure(e)
                    return
                }
                callback.onSuccess(value)
            }

            1 -> ((first as TypefaceCallbackHolder).target as TypefaceTarget?)?.onTypeface(second as Typeface)

            2 -> (first as ValueConsumer).accept(second)

            3 -> {
                val activity = first as AddonsBrowseActivity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val item = second as BrowseItem
                    // The preview was posted with a delay, so it binds only if the same item
                    // object still has focus. Identity is compared, not equality.
                    if (activity.focusedItem === item) {
                        // A scrollState of 0 means idle. While either list scrolls, the preview
                        // retries every 80 ms (see the end of this branch).
                        if (activity.recyclerRows.scrollState == 0 && activity.recyclerCategoryGrid.scrollState == 0) {
                            if (activity.layout.focusedPosterBackdropExpandEnabled) {
                                activity.focusHandler.postDelayed(
                                    activity.focusRunnable,
                                    activity.layout.focusedPosterBackdropExpandDelaySeconds * 1000L
                                )
                            }
                            if (item is CatalogItem) {
                                val meta = item.preview
                                val type = meta.type
                                val id = meta.id
                                val detail = if (type != null && !type.isBlank() && id != null && !id.isBlank()) {
                                    AddonMetaCache.get(type, id)
                                } else {
                                    null
                                }
                                // Each field prefers the cached detail and falls back to the
                                // catalog preview. An empty cached list also falls back. Cast is
                                // capped at 5 names and directors at 2.
                                val cast = (detail?.castNames?.takeIf { it.isNotEmpty() } ?: meta.castNames).take(5)
                                val directors = (detail?.directorNames?.takeIf { it.isNotEmpty() } ?: meta.directorNames).take(2)
                                val background = detail?.background ?: meta.background ?: meta.poster
                                val name = detail?.name ?: meta.name
                                val logo = detail?.logo?.takeIf { !it.isBlank() } ?: meta.logo
                                // item.preview is meta, so the last two fallbacks read the same
                                // rating. The earlier one skips a blank value and the last one
                                // accepts it.
                                val imdbRating = detail?.imdbRating
                                    ?: item.ratingOverride?.takeIf { !it.isBlank() }
                                    ?: item.preview.imdbRating?.takeIf { !it.isBlank() }
                                    ?: meta.imdbRating
                                val rating = AddonsBrowseActivity.formatRating(
                                    AddonMetaCache.getRating(meta.type, meta.id, imdbRating)
                                )
                                val metaLine = AddonMetaFormat.metaLine(
                                    detail?.released ?: meta.released,
                                    detail?.year ?: meta.year,
                                    detail?.runtime ?: meta.runtime,
                                    detail?.genres?.takeIf { it.isNotEmpty() } ?: meta.genres
                                )
                                val friendlyCast = if (cast.isNotEmpty()) "Cast: " + cast.joinToString(", ") else ""
                                val friendlyDirector = if (directors.isNotEmpty()) "Director: " + directors.joinToString(", ") else ""
                                val synopsis = detail?.description?.takeIf { !it.isBlank() } ?: meta.description
                                activity.bindPreview(background, name, logo, rating, metaLine, friendlyCast, friendlyDirector, synopsis)
                                return
                            }
                            if (item is ResumeItem) {
                                val e = item.entity
                                // The addon id is preferred, with the episode suffix stripped for
                                // series. A blank result falls back to contentId without its
                                // prefix, so "addon_movie_xyz" becomes "xyz".
                                val resumeId = e.addonId?.let {
                                    stripSeriesEpisodeSuffix(
                                        it,
                                        e.season != null || e.addonType == "series" || e.contentType == "series"
                                    )
                                }?.takeIf { !it.isBlank() } ?: stripSeriesEpisodeSuffix(
                                    e.contentId.removePrefix("addon_series_").removePrefix("addon_movie_"),
                                    e.season != null || e.contentId.startsWith("addon_series_")
                                )
                                // When the type is not recorded, it is inferred from season: null
                                // means "movie", anything else means "series".
                                val type = e.addonType ?: e.contentType ?: if (e.season == null) "movie" else "series"
                                val metaDetail = if (!resumeId.isBlank()) AddonMetaCache.get(type, resumeId) else null
                                if (metaDetail != null) {
                                    AddonsBrowseActivity.bindPreviewFromResume(e, activity, item, metaDetail)
                                    return
                                }
                                if (!resumeId.isBlank()) {
                                    // On a cache miss, the resume fields are bound at once and the
                                    // full metadata loads on IO. A blank id gets no load.
                                    AddonsBrowseActivity.bindPreviewFromResume(e, activity, item, null)
                                    activity.previewJob = activity.lifecycleScope.launch(
                                        Dispatchers.IO,
                                        block = AddonResumeMetaLoader(activity, type, resumeId, item, e, null)
                                    )
                                    return
                                }
                                AddonsBrowseActivity.bindPreviewFromResume(e, activity, item, null)
                                return
                            }
                            if (item is NextUpEpisode) {
                                val detail = AddonMetaCache.get(item.seriesType, item.seriesId)
                                // Metadata is fetched only when nothing is cached and the item
                                // lacks cast or meta text. Otherwise the detail is bound directly,
                                // and it may be null.
                                if (detail == null) {
                                    val cast = item.cast
                                    val meta = item.meta
                                    if (cast == null || cast.isBlank() || meta == null || meta.isBlank()) {
                                        AddonsBrowseActivity.bindPreviewFromDetail(item, activity, null)
                                        activity.previewJob = activity.lifecycleScope.launch(
                                            Dispatchers.IO,
                                            block = MetaLoadCoroutine(activity, item, null)
                                        )
                                        return
                                    }
                                }
                                AddonsBrowseActivity.bindPreviewFromDetail(item, activity, detail)
                                return
                            }
                            if (item is CollectionFolderItem) {
                                val source = item.collection
                                val folder = item.folder
                                val sourceCount = folder.effectiveSourceCount
                                // For example, a count of 3 gives "Title  •  3 catalogues" and a
                                // count of 1 gives "1 catalogue". A folder with only TMDB sources
                                // is labelled unsupported.
                                val metaLine = if (sourceCount > 0) {
                                    source.title + "  \u2022  " + (if (sourceCount == 1) "1 catalogue" else "$sourceCount catalogues")
                                } else if (folder.tmdbSourceCount > 0) {
                                    source.title + "  \u2022  Nuvio TMDB (not supported)"
                                } else {
                                    source.title
                                }
                                val background = folder.heroBackdropUrl?.takeIf { !it.isBlank() }
                                    ?: source.backdropImageUrl?.takeIf { !it.isBlank() }
                                    ?: folder.coverImageUrl
                                val title = folder.title
                                activity.bindPreview(
                                    background,
                                    if (title.isBlank()) source.title else title,
                                    folder.titleLogoUrl,
                                    "",
                                    metaLine,
                                    "",
                                    "",
                                    "Browse " + folder.title + " in " + source.title
                                )
                                return
                            }
                            if (item is SeeAllCategory) {
                                val categoryTitle = item.categoryTitle
                                activity.bindPreview(
                                    activity.backdropUrl,
                                    categoryTitle,
                                    null,
                                    "",
                                    "See All",
                                    "",
                                    "",
                                    "View all titles in " + categoryTitle
                                )
                            }
                            return
                        }
                        // Reached only while a list is scrolling. The check repeats every 80 ms
                        // until both lists are idle or the focus moves.
                        activity.previewDelayHandler.postDelayed(this, 80L)
                    }
                }
            }

            4 -> {
                val context = first as Context
                val blockReason = ParentalLimits.blockReason(context)
                val tracker = second as ScreenTimeTracker
                if (blockReason != null) {
                    tracker.onBlocked(blockReason)
                } else {
                    if (tracker.shouldCount()) {
                        val now = SystemClock.elapsedRealtime()
                        val profilePrefs = context.getSharedPreferences("profile_prefs", 0)
                        val profile = profilePrefs.getString("active_profile", "Default") ?: "Default"
                        // time since the last tick, only counted while the same profile stays active
                        val elapsed = if (ScreenTimeTracker.lastProfile == profile) {
                            (now - ScreenTimeTracker.lastTickAt).coerceIn(0L, 1000L)
                        } else {
                            0L
                        }
                        ScreenTimeTracker.lastTickAt = now
                        ScreenTimeTracker.lastProfile = profile
                        val screenTime = ParentalControl(context).settingsFor(profile).screenTime
                        if (screenTime != null && screenTime.enabled) {
                            val usagePrefs = context.getSharedPreferences("parental_screen_time", 0)
                            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                            // A new day clears the whole file, which drops every profile's totals,
                            // and then stores today's date. The pattern uses Locale.US so the
                            // stored date string does not depend on the device locale.
                            if (usagePrefs.getString("date", "") != today) {
                                usagePrefs.edit().clear().putString("date", today).apply()
                            } else {
                                usagePrefs.getInt("mins_" + profile, 0)
                            }
                            val usage = context.getSharedPreferences("parental_screen_time", 0)
                            // When millis is missing, the total starts from the stored minutes.
                            // For example, 12 mins gives 720000 ms, and adding a 1000 ms tick
                            // gives 721000.
                            val totalMillis = usage.getLong("millis_" + profile, usage.getInt("mins_" + profile, 0) * 60000L) +
                                elapsed.coerceIn(0L, 60000L)
                            usage.edit()
                                .putLong("millis_" + profile, totalMillis)
                                .putInt("mins_" + profile, (totalMillis / 60000).toInt())
                                .apply()
                        }
                    }
                    // The tick reschedules only while no block reason applies. Once onBlocked
                    // runs, the loop stops until something posts this runnable again.
                    tracker.handler.postDelayed(this, 1000L)
                }
            }

            5 -> (first as ActivityRecreator.LifecycleCheckCallbacks).currentlyRecreatingToken = second

            6 -> (first as Application).unregisterActivityLifecycleCallbacks(second as ActivityRecreator.LifecycleCheckCallbacks)

            7 -> {
                try {
                    // The three-argument stop method, which takes a reason, is used when present.
                    // Otherwise the two-argument one is used.
                    val stopWithReason = ActivityRecreator.performStopActivity3ParamsMethod
                    if (stopWithReason != null) {
                        stopWithReason.invoke(first, second, false, "AppCompat recreation")
                    } else {
                        ActivityRecreator.performStopActivity2ParamsMethod.invoke(first, second, false)
                    }
                } catch (e: RuntimeException) {
                    // Only a RuntimeException of exactly that class, whose message starts with
                    // "Unable to stop", propagates. Subclasses fail the exact class check.
                    if (e.javaClass == RuntimeException::class.java && e.message != null &&
                        e.message!!.startsWith("Unable to stop")
                    ) {
                        throw e
                    }
                } catch (t: Throwable) {
                    // Any other throwable is logged and the recreation continues.
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t)
                }
            }

            8 -> {
                val diffRunnable = second as androidx.recyclerview.widget.e_2
                val differ = diffRunnable.i
                // The result applies only if no newer list was submitted after this diff started.
                // Otherwise it is dropped and the newer diff wins.
                if (differ.mMaxScheduledGeneration == diffRunnable.g) {
                    // The new list is set before the updates are dispatched, so the update
                    // callbacks already see the new contents.
                    differ.mList = diffRunnable.f
                    differ.mReadOnlyList = Collections.unmodifiableList(differ.mList)
                    (first as DiffUtil.DiffResult).dispatchUpdatesTo(differ.mUpdateCallback)
                    differ.a(diffRunnable.h)
                }
            }

            9 -> {
                val helper = second as ItemTouchHelper
                val recyclerView = helper.mRecyclerView
                // The loop stops once the recycler is gone, the animation was overridden, or the
                // holder has left the adapter (position -1).
                if (recyclerView != null && recyclerView.x) {
                    val anim = first as ItemTouchHelper.RecoverAnimation
                    if (!anim.mOverridden) {
                        if (anim.mViewHolder.absoluteAdapterPosition != -1) {
                            val itemAnimator = helper.mRecyclerView.itemAnimator
                            // The runnable reposts itself while the item animator is running or
                            // any recover animation has not ended.
                            if (itemAnimator == null || !itemAnimator.isRunning) {
                                val animations = helper.mRecoverAnimations
                                val size = animations.size
                                var index = 0
                                while (true) {
                                    if (index >= size) {
                                        // no recover animation is running any more
                                        return
                                    }
                                    if (!animations[index].mEnded) {
                                        break
                                    }
                                    index++
                                }
                            }
                            helper.mRecyclerView.post(this)
                        }
                    }
                }
            }

            10 -> {
                val activity = first as ServersBrowseActivity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // The callback runs once, after both lists are idle. The loop stops quietly if
                    // the activity is finishing or destroyed.
                    if (activity.recyclerRows.scrollState == 0 && activity.recyclerCategoryGrid.scrollState == 0) {
                        (second as () -> Any?).invoke()
                        return
                    }
                    activity.previewDelayHandler.postDelayed(this, 80L)
                }
            }

            11 -> {
                val activity = first as VodBrowseActivity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val item = second as BrowseItem
                    // The preview applies only if this item is still the last clicked row. While
                    // the rows scroll, it retries every 80 ms.
                    if (activity.lastClickedRow === item) {
                        if (activity.recyclerRows.scrollState != 0) {
                            activity.mainHandler.postDelayed(this, 80L)
                        } else if (item is CatalogItem) {
                            val cat = item.preview
                            val streamId = cat.id.toIntOrNull()
                            val isSeries = cat.type == "series" || activity.contentType == "series"
                            // A stream is loaded only for a positive numeric id and a known
                            // playlist. Anything else is previewed from the catalog fields alone.
                            if (!activity.isSeriesEntity() && streamId != null && streamId > 0 && activity.playlistId > 0L) {
                                val stream = if (!isSeries) activity.vodStreamsById[streamId] else null
                                val series = if (isSeries) activity.cachedBackdrops[streamId] else null
                                activity.startLoading(streamId, isSeries, activity.playlistId, cat.name, cat.poster, stream, series)
                            } else {
                                val genres = cat.genres
                                val quickInfo = VodBrowseActivity.joinMetaParts(
                                    cat.year,
                                    cat.runtime,
                                    genres?.joinToString(", ")
                                )
                                val castNames = cat.castNames.joinToString(", ").takeIf { !it.isBlank() }
                                // A label is added only when the joined names are not blank.
                                // Otherwise an empty string is passed.
                                val cast = (if (castNames != null) "Cast: $castNames" else null) ?: ""
                                val directorNames = cat.directorNames.joinToString(", ").takeIf { !it.isBlank() }
                                val director = (if (directorNames != null) "Director: $directorNames" else null) ?: ""
                                activity.showPreview(
                                    cat.background,
                                    cat.name,
                                    cat.logo,
                                    VodBrowseActivity.formatRating(cat.imdbRating),
                                    quickInfo,
                                    cast,
                                    director,
                                    cat.description ?: ""
                                )
                            }
                        } else if (item is ResumeItem) {
                            val e = item.entity
                            val season = e.season
                            val isSeries = season != null && season > 0
                            // The id is read from the addon id first. "series:7:42" gives playlist
                            // 7 and item 42, and "vod:7:42" gives the same pair. A missing
                            // playlist falls back to the activity's playlist.
                            val itemPlaylistId = if (isSeries) {
                                e.addonId?.removePrefix("series:")?.substringBefore(':')?.toLongOrNull() ?: activity.playlistId
                            } else {
                                e.addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: activity.playlistId
                            }
                            val itemId = if (isSeries) {
                                // If the addon id gives nothing, the contentId fallbacks apply:
                                // "vod_series_7_42" or "series_42_x" gives 42, and
                                // "vod_movie_7_42" or "vod_42" gives 42. A result of 0 means no id
                                // was found.
                                e.addonId?.removePrefix("series:")?.split(":")?.getOrNull(1)?.toIntOrNull()
                                    ?: e.contentId.removePrefix("vod_series_").substringAfter('_').substringBefore(':').toIntOrNull()
                                    ?: e.contentId.removePrefix("series_").substringBefore('_').toIntOrNull()
                                    ?: 0
                            } else {
                                e.addonId?.removePrefix("vod:")?.substringAfter(':')?.toIntOrNull()
                                    ?: e.contentId.removePrefix("vod_movie_").substringAfter('_').toIntOrNull()
                                    ?: e.contentId.removePrefix("vod_").toIntOrNull()
                                    ?: 0
                            }
                            val episodeLine = if (season != null && season > 0) {
                                AddonMetaFormat.continueWatchingMetaLine(e.season, e.episodeNum, e.episodeTitle, e.title)
                            } else {
                                AddonMetaFormat.continueWatchingMetaLine(null, null, null, e.title)
                            }
                            if (itemId > 0 && itemPlaylistId > 0L) {
                                val stream = if (!isSeries) activity.vodStreamsById[itemId] else null
                                val series = if (isSeries) activity.cachedBackdrops[itemId] else null
                                val title = e.title
                                val posterUrl = e.posterUrl
                                val synopsis = e.synopsis
                                // Any earlier preview load is cancelled first, so an older load
                                // cannot overwrite this item's preview.
                                activity.previewJob?.cancel(null)
                                activity.previewJob = activity.lifecycleScope.launch(
                                    block = VodMetaUpdater(
                                        activity, isSeries, series, posterUrl, stream, e, title, synopsis,
                                        itemPlaylistId, itemId, null
                                    )
                                )
                            } else {
                                // Without a usable id and playlist, the preview uses only the
                                // fields stored on the resume entry.
                                activity.showPreview(
                                    e.backgroundUrl,
                                    e.title,
                                    e.logoUrl,
                                    VodBrowseActivity.formatRating(e.rating),
                                    episodeLine,
                                    e.cast ?: "",
                                    e.director ?: "",
                                    e.synopsis ?: ""
                                )
                            }
                        } else if (item is NextUpEpisode) {
                            var quickInfo = AddonMetaFormat.continueWatchingMetaLine(
                                item.season, item.episode, item.episodeTitle, item.name
                            )
                            val backdrop = item.backgroundUrl
                            val title = item.name
                            val logo = item.logoUrl
                            val ratingText = VodBrowseActivity.formatRating(item.rating)
                            if (quickInfo.isBlank()) {
                                // This builds a fallback line when the formatter returns blank.
                                // Season 2, episode 5 gives "S2 E5  •  " followed by the episode
                                // code.
                                quickInfo = "S" + item.season + " E" + item.episode + "  \u2022  " + item.episodeCode()
                            }
                            activity.showPreview(
                                backdrop,
                                title,
                                logo,
                                ratingText,
                                quickInfo,
                                item.cast ?: "",
                                item.director ?: "",
                                item.synopsis ?: item.seriesSynopsis ?: ""
                            )
                        } else if (item is SeeAllCategory) {
                            // A count of 12 gives "12 titles" and "View all 12 titles in X.". A
                            // count of 0 or less gives "Browse category".
                            val countLine = if (item.totalCount > 0) "${item.totalCount} titles" else "Browse category"
                            val synopsis = if (item.totalCount > 0) {
                                "View all " + item.totalCount + " titles in " + item.categoryName + "."
                            } else {
                                "View all titles in " + item.categoryName + "."
                            }
                            activity.showPreview(null, item.categoryName, null, "", countLine, "", "", synopsis)
                        } else if (item is CollectionFolderItem) {
                            // collection folders show no preview here
                        }
                    }
                }
            }

            12 -> with(second as CancellableContinuation<Unit>) {
                (first as ExecutorCoroutineDispatcher).resumeUndispatched(Unit)
            }

            13 -> with(first as CancellableContinuation<Unit>) {
                (second as HandlerContext).resumeUndispatched(Unit)
            }

            14 -> {
                val continuation = second as CancellableContinuation<Any?>
                try {
                    // The future has completed at this point, so get does not block.
                    continuation.resumeWith(Result.success((first as ListenableFuture<*>).get()))
                } catch (e: Throwable) {
                    // The exception's cause is unwrapped when present. A cancellation cancels the
                    // continuation instead of resuming it with a failure.
                    val cause = e.cause ?: e
                    if (e is CancellationException) {
                        continuation.cancel(cause)
                    } else {
                        continuation.resumeWith(Result.failure(cause))
                    }
                }
            }

            15 -> {
                try {
                    // Both a failed cast and the IllegalStateException are caught and delivered
                    // through the future, so run itself never throws here.
                    second as Worker
                    throw IllegalStateException("Expedited WorkRequests require a Worker to provide an implementation for \n `getForegroundInfo()`")
                } catch (e: Throwable) {
                    (first as SettableFuture<*>).setException(e)
                }
            }

            16 -> {
                val wrapper = second as WorkerWrapper
                // Nothing starts if the result future is already cancelled.
                if (!wrapper.mWorkerResultFuture.isCancelled) {
                    try {
                        (first as SettableFuture<*>).get()
                        Logger.get().debug(WorkerWrapper.TAG, "Starting work for " + wrapper.mWorkSpec.workerClassName)
                        wrapper.mWorkerResultFuture.setFuture(wrapper.mWorker.startWork())
                    } catch (e: Throwable) {
                        wrapper.mWorkerResultFuture.setException(e)
                    }
                }
            }

            17 -> onWorkerResult()
            18 -> scheduleWork()
            19 -> drainTasks()
            20 -> trackForegroundConstraints()
            21 -> publishMappedOutput()
            22 -> runTransactionTask()

            else -> {
                val foregroundRunnable = second as WorkForegroundRunnable
                if (!foregroundRunnable.mFuture.isCancelled) {
                    try {
                        val foregroundInfo = (first as SettableFuture<*>).get() as ForegroundInfo?
                        if (foregroundInfo == null) {
                            val message = "Worker was marked important (" + foregroundRunnable.mWorkSpec.workerClassName +
                                ") but did not provide ForegroundInfo"
                            throw IllegalStateException(message)
                        }
                        Logger.get().debug(
                            WorkForegroundRunnable.TAG,
                            "Updating notification for " + foregroundRunnable.mWorkSpec.workerClassName
                        )
                        val future = foregroundRunnable.mFuture
                        val updater = foregroundRunnable.mForegroundUpdater
                        val context = foregroundRunnable.mContext
                        val id = foregroundRunnable.mWorker.id
                        val updateFuture = SettableFuture.create<Void>()
                        val update = v_2(updater, updateFuture, id, foregroundInfo, context)
                        updater.mTaskExecutor.executeOnTaskThread(update)
                        // mFuture completes only when the notification update posted to the task
                        // thread finishes.
                        future.setFuture(updateFuture)
                    } catch (e: Throwable) {
                        foregroundRunnable.mFuture.setException(e)
                    }
                }
            }
        }
    }

    override fun toString(): String {
        return when (this.kind) {
            // Only kind 0 shows its callback. Every other kind uses the default string.
            0 -> MoreObjects.toStringHelper(j_2::class.java.simpleName)
                .addValue(second as FutureCallback<*>)
                .toString()
            else -> super.toString()
        }
    }

    /**
     * Arguments arrive as second, then first, the reverse of the first constructor.
     */
    constructor(second: Any?, first: Any?, flag: Boolean, kind: Int) {
        this.kind = kind
        this.second = second
        this.first = first
    }

    constructor(helper: ItemTouchHelper, anim: ItemTouchHelper.RecoverAnimation, swipeDir: Int) {
        // The kind is fixed at 9, the recover animation check.
        this.kind = 9
        this.second = helper
        this.first = anim
    }

    constructor(activity: ServersBrowseActivity, onSettled: () -> Any?) {
        // The kind is fixed at 10, which runs onSettled after scrolling stops.
        this.kind = 10
        this.first = activity
        this.second = onSettled
    }
}
