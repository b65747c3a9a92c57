package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Fills the venue panel of [event] once the provider's venue details arrive: the picture in
 * [header], the name, city and country, the capacity and opening stats and the description.
 * A failed or empty lookup leaves the panel as first drawn.
 */
class VenueDetailsLoader(
    private val header: FrameLayout,
    private val activity: SportsHubActivity,
    private val event: SportsEvent,
    private val title: TextView,
    private val meta: TextView,
    private val capacityStat: LinearLayout,
    private val statsRow: LinearLayout,
    private val openedStat: LinearLayout,
    private val note: TextView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val venue = runCatching { activity.sportsProvider.venueDetails(event) }.getOrNull() ?: return
        if (!title.isAttachedToWindow) return
        if (venue.name.isNotBlank()) title.text = venue.name
        val place = listOf(venue.city, venue.country).filter { it.isNotBlank() }.joinToString(" · ")
        if (place.isNotBlank()) {
            meta.text = place
            meta.visibility = View.VISIBLE
        }
        // Each stat is shown only when the venue supplies it, ahead of the competition cell.
        listOf(capacityStat to venue.capacity, openedStat to venue.opened).filter { it.second.isNotBlank() }.reversed().forEach { (cell, value) ->
            cell.addView(activity.createTextView(value, Color.WHITE, 14.5f).apply {
                typeface = Typeface.DEFAULT_BOLD
                setPadding(0, activity.dpToPx(4), 0, 0)
            })
            statsRow.addView(cell, 0, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = activity.dpToPx(8) })
        }
        if (venue.description.isNotBlank()) {
            note.text = venue.description
            note.visibility = View.VISIBLE
        }
        val picture = venue.fanartUrl ?: venue.thumbUrl
        if (!picture.isNullOrBlank() && activity.isHttpUrl(picture)) {
            val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            header.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            header.visibility = View.VISIBLE
            Coil.imageLoader(activity).enqueue(ImageRequest.Builder(activity).data(picture).target(image).build())
        }
    }
}
