/*
 * Handles a click on a library grid item, with the behaviour picked by kind. Kind 0 records the
 * item as the activity's selection and opens its movie or series detail screen, passing id, name,
 * playlist id and poster extras. Any other kind asks for confirmation before removing the item
 * from the library.
 */
package app.vod

import android.content.Intent
import app.sports.hub.CallbackLambda
import app.ui.DialogHelper
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import tv.mitalin.iptv.ui.vod.VodDetailActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

/**
 * Extends Kotlin's internal one-argument Lambda and implements the function type, so it can be
 * passed wherever a ContentItem callback is expected.
 */
class ItemClickLambda(
    private val activity: VodLibraryActivity, private val kind: Int
) : Lambda<Unit>(1), (ContentItem) -> Unit {
    override fun invoke(item: ContentItem) {
        when (kind) {
            0 -> {
                activity.loadedOnce = true
                activity.selectedItemId = VodGridAdapter.itemKey(item)
                val adapter = activity.adapter
                // If the clicked item is not in the adapter's list, selectedIndex keeps its
                // previous value.
                val index = adapter.items.indexOfFirst {
                    VodGridAdapter.itemKey(it) == activity.selectedItemId
                }
                if (index >= 0) {
                    activity.selectedIndex = index
                }

                // Items that are neither MovieItem nor ShowItem update the selection but open no
                // screen.
                if (item is MovieItem) {
                    val intent = Intent(activity, VodDetailActivity::class.java)
                    val stream = item.vod
                    intent.putExtra("extra_stream_id", stream.vodId)
                    intent.putExtra("extra_name", stream.name)
                    intent.putExtra("extra_playlist_id", item.playlistId)
                    intent .putExtra("extra_poster", stream.posterUrl)
                    activity.startActivity(intent)
                } else if (item is ShowItem) {
                    val intent = Intent(activity, SeriesDetailActivity::class.java)
                    val series = item.series
                    intent.putExtra("extra_series_id", series.seriesId)
                    intent.putExtra("extra_name", series.name)
                    intent.putExtra("extra_playlist_id", item.playlistId)
                    intent .putExtra("extra_poster", series.posterUrl)
                    activity.startActivity(intent)
                }
            }

            else -> {
                // The dialog is anchored to the recycler, and its answer goes to a CallbackLambda
                // that holds the clicked item.
                DialogHelper.showChoiceDialog(
                    activity,
                    "Remove from Library?",
                    listOf(
                        "Remove",
                        "Cancel"
                    ),
                    0,
                    activity.recycler,
                    CallbackLambda(activity, 2, item)
                )
            }
        }
    }
}
