/*
 * Builds a highlights panel for one sports event. It fetches highlight links from the sports
 * provider, adds the event's own video link, and reduces them to distinct YouTube video ids. For
 * each id it appends two views to row: a focusable card with a thumbnail that plays the video
 * through EventClickAction, and a drawer row that launches the YouTube app. The loading text shows
 * the status: it is hidden when ids exist, replaced by an empty message when there are none, and
 * replaced by an error message when building the panel throws. Coroutine cancellation is rethrown
 * at both catch points so it is never shown as an error.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.yield
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsYouTube
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Loads the YouTube highlights of [event] into [row]. Each highlight gets a thumbnail row that plays it
 * and a row that opens it in the YouTube app; [loading] shows the empty or error state.
 */
fun YouTubeHighlightsLoader(
    layout: LinearLayout,
    row: LinearLayout,
    loading: TextView,
    event: SportsEvent,
    activity: SportsHubActivity
): suspend CoroutineScope.() -> Unit = {
    try {
        // runCatching would also catch cancellation, so onFailure rethrows it; any other provider
        // failure becomes an empty list and leads to the "no highlights" message rather than the
        // error message.
        val highlights = runCatching { activity.sportsProvider.highlights(event) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
        val sourceVideo = event.videoUrl?.takeIf(String::isNotBlank)
        val raw = highlights + listOfNotNull(sourceVideo)
        // Links that videoId cannot turn into an id are dropped, and distinct keeps one card when
        // the event's own video matches a provider highlight.
        val validHighlights = raw.mapNotNull(SportsYouTube::videoId).distinct()
        // Give the panel a chance to attach before its rows are added
        if (!layout.isAttachedToWindow) yield()
        if (validHighlights.isEmpty()) {
            loading.text = "No highlights supplied for this event yet."
        } else {
            loading.visibility = View.GONE
        }
        // The numbered suffix only appears when there are several ids: three ids give " 1", " 2"
        // and " 3", while a single id gets no suffix.
        validHighlights.forEachIndexed { index, id ->
            val label = if (validHighlights.size > 1) " ${index + 1}" else ""
            val play = { EventClickAction(activity, id, event)() }

            // Thumbnail row that plays the highlight
            val card = activity.horizontalRow()
            card.isFocusable = true
            card.isClickable = true
            // Blocking descendant focus keeps D-pad focus on the card as a whole, so the focus
            // change listener and the click apply to the entire row.
            card.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            card.setPadding(activity.dp(10), activity.dp(8), activity.dp(12), activity.dp(8))
            card.background = activity.cardBackground(activity.cardColor, false, 12)
            card.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = activity.dp(4) }
            card.setOnFocusChangeListener { view, hasFocus -> activity.onCardFocusChanged(view, hasFocus) }
            card.setOnClickListener { play() }

            val thumbnail = FrameLayout(activity)
            thumbnail.background = GradientDrawable().apply {
                cornerRadius = activity.dp(8).toFloat()
                setColor(Color.rgb(15, 21, 34))
            }
            // Clips the cropped image to the rounded corners of the background drawable.
            thumbnail.clipToOutline = true
            val image = ImageView(activity)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            // The thumbnail address is built from the video id alone, so it needs no extra request
            // to the provider.
            val thumbnailUrl = "https://i.ytimg.com/vi/$id/hqdefault.jpg"
            Coil.imageLoader(image.context)
                .enqueue(ImageRequest.Builder(image.context).data(thumbnailUrl).target(image).build())
            thumbnail.addView(
                image,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            val playBadge = activity.textView("▶", Color.WHITE, 11.0f)
            playBadge.gravity = Gravity.CENTER
            playBadge.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(180, 9, 13, 22))
            }
            thumbnail.addView(
                playBadge,
                FrameLayout.LayoutParams(activity.dp(24), activity.dp(24)).apply { gravity = Gravity.CENTER }
            )
            card.addView(
                thumbnail,
                LinearLayout.LayoutParams(activity.dp(92), activity.dp(52)).apply { marginEnd = activity.dp(12) }
            )

            val texts = activity.verticalColumn()
            val title = activity.textView("Watch highlights$label", Color.WHITE, 14.5f)
            title.typeface = Typeface.DEFAULT_BOLD
            // The title gets its own listener, so a tap on the text also starts playback.
            title.setOnClickListener { play() }
            texts.addView(title)
            val subtitle = activity.textView("YouTube · ${event.title}", activity.mutedTextColor, 11.5f)
            subtitle.maxLines = 1
            subtitle.ellipsize = TextUtils.TruncateAt.END
            subtitle.setPadding(0, activity.dp(2), 0, 0)
            texts.addView(subtitle)
            // A width of zero with weight 1 gives the text column all the space between the
            // fixed-size thumbnail and the arrow.
            card.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
            val arrow = activity.textView("▶", activity.accentColor, 15.0f)
            arrow.setPadding(activity.dp(8), 0, 0, 0)
            card.addView(arrow)
            row.addView(card)
            // Row that opens the video in the YouTube app
            row.addView(
                activity.drawerRow(
                    "Open in YouTube$label",
                    "Launch external YouTube app",
                    "↗",
                    onClick = {
                        runCatching { activity.startActivity(SportsYouTube.appIntent(id)) }
                    }
                )
            )
        }
    } catch (cause: CancellationException) {
        // Rethrown so the generic handler below cannot treat cancellation as a load failure.
        throw cause
    } catch (_: Exception) {
        // Reached when id parsing or view building throws, because provider errors were already
        // turned into an empty list above.
        loading.text = "Highlights are unavailable right now. Try opening this event again later."
        // Shown again because the loading view may have been hidden before a later card failed.
        loading.visibility = View.VISIBLE
    }
}
