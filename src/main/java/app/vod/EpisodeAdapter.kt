package app.vod

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.MobileDetailLayoutHelper
import coil.Coil
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Adapter for a series' episode list.
 * Each row carries a still image, episode code, title, synopsis, runtime,
 * rating, air date, a watched mark and a progress bar.
 */
class EpisodeAdapter(
    val onClick: (SeriesEpisode) -> Unit,
    val onLongClick: (SeriesEpisode) -> Unit,
    private val onFocus: (SeriesEpisode) -> Unit,
    private val isWatched: (SeriesEpisode) -> Boolean,
    /** Called on a press of Up while an episode has focus. */
    private val onKey: (SeriesEpisode) -> Unit,
    /** Playback progress percent for an episode; the bar itself only
     *  displays 1..91 inclusive. */
    private val progressOf: (SeriesEpisode) -> Int
) : RecyclerView.Adapter<EpisodeViewHolder>() {

    /**
     * A plain property. Assigning it does not notify the adapter, so the caller must trigger the
     * rebind.
     */
    var episodes: List<SeriesEpisode> = emptyList()
    /** Rating badge mode: "show", "hide" or "hide_unwatched". Read inside
     *  [onBindViewHolder], so it applies on the next rebind. */
    var ratingsVisibility: String = "show"

    /** Focuses the row at [position]; when the row isn't laid out yet, scrolls
     *  to it first and requests focus once the scroll has been posted. */
    fun focusItem(position: Int) {
        val rv = recyclerView ?: return
        // Out-of-range positions are ignored, so an empty list never scrolls.
        if (position < 0 || position >= episodes.size) return
        val holder = rv.findViewHolderForAdapterPosition(position)
        if (holder != null) {
            holder.itemView.requestFocus()
        } else {
            rv.scrollToPosition(position)
            // Runs after the scroll has been posted. If the holder still isn't there, focus is
            // skipped without retrying.
            rv.post { rv.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
        }
    }

    /** Position of [episodeNum] in the bound list, or -1. */
    fun indexOfEpisode(episodeNum: Int): Int =
        episodes.indexOfFirst { it.episodeNum == episodeNum }

    /**
     * Set only while attached. focusItem does nothing while detached.
     */
    private var recyclerView: RecyclerView? = null
    /** When true, watched episodes are drawn at full opacity and
     *  unwatched ones at ~35%. */
    var dimUnwatched: Boolean = false
    override fun getItemCount(): Int = episodes.size
    /** Per-item target dimensions (px); 0 disables explicit sizing. */
    var itemWidth: Int = 0
    /**
     * Both dimensions must be positive. If either is 0, layout params and poster decode size are
     * left alone.
     */
    var itemHeight: Int = 0
    /** Decode posters as RGB 565, halving decoded-bitmap memory. */
    var useRgb565: Boolean = true
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) { super.onAttachedToRecyclerView(recyclerView); this.recyclerView = recyclerView }
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) { super.onDetachedFromRecyclerView(recyclerView); this.recyclerView = null }
    /* Shared formatter for the air-date row. */
    private val airDateFormat: SimpleDateFormat =
        SimpleDateFormat("d MMMM yyyy", Locale.getDefault())

    private fun bind2(holder: EpisodeViewHolder, episode: SeriesEpisode) {
        val root = holder.itemView
        val ctx = root.context
        val isLeanback = isLeanback(ctx)
        // On TV, apply the active preset's size to the row.
        if (isLeanback && itemWidth > 0 && itemHeight > 0) {
            val lp = root.layoutParams
            lp.width = itemWidth
            lp.height = itemHeight
            root.layoutParams = lp
        }
        val targetWidth = itemWidth
        val targetHeight = itemHeight
        val watched = isWatched(episode)
        val progress = progressOf(episode)
        val dateFormat = airDateFormat
        val ratingsMode = ratingsVisibility
        val dimUnwatched = dimUnwatched
        val rgb565 = useRgb565
        val poster = holder.poster
        val logoUrl = episode.posterUrl
        // An explicit decode size is set only when both targets are positive; otherwise Coil
        // resolves the size itself.
        if (targetWidth > 0 && targetHeight > 0) {
            val loader = Coil.imageLoader(poster.context)
            val builder = ImageRequest.Builder(poster.context).data(logoUrl).target(poster)
            builder.size(targetWidth, targetHeight)
            builder.allowRgb565(rgb565)
            builder.crossfade(false)
            // Placeholder and error are both the card colour, so a recycled row never shows the
            // old poster, and a missing or failed image looks like an empty card.
            builder.placeholder(R.drawable.bg_card)
            builder.error(R.drawable.bg_card)
            loader.enqueue(builder.build())
        } else {
            val loader = Coil.imageLoader(poster.context)
            val builder = ImageRequest.Builder(poster.context).data(logoUrl).target(poster)
            builder.allowRgb565(rgb565)
            builder.crossfade(false)
            builder.placeholder(R.drawable.bg_card)
            builder.error(R.drawable.bg_card)
            loader.enqueue(builder.build())
        }
        // Alpha is set on every bind so a recycled row doesn't keep a previous episode's dimming.
        poster.alpha = if (dimUnwatched && !watched) 0.35f else 1.0f
        // Short episode code on phones, spelled out on TV.
        val isLeanbackContext = isLeanback(holder.itemView.context)
        val episodeNumberText = if (!isLeanbackContext) {
            // A season of 0 or less drops the prefix: season 2 episode 5 gives "S2E5", season 0
            // gives "E5".
            if (episode.season > 0) "S${episode.season}E${episode.episodeNum}"
            else                    "E${episode.episodeNum}"
        } else {
            "Episode ${episode.episodeNum}"
        }
        holder.episodeCode.text = episodeNumberText
        holder.episodeTitle.text = episode.title
        holder.plot.text = episode.plot.orEmpty()
        /* Compact runtime, hidden when the duration is unknown. */
        val durationText = if (episode.durationSecs > 0) {
            // 5400 s gives 90 min, shown as "1h 30m"; 2700 s gives "45m". Anything under 60 s
            // shows "0m".
            val mins = episode.durationSecs / 60
            val hours = mins / 60
            if (hours > 0) "${hours}h ${mins % 60}m" else "${mins}m"
        } else {
            ""
        }
        holder.duration.apply {
            text = durationText
            visibility = if (durationText.isEmpty()) View.GONE else View.VISIBLE
        }
        // A null, unparsable, zero or negative rating gives "", e.g. "8" gives "8.0". The format
        // uses the default locale.
        var ratingText = episode.rating
            ?.toDoubleOrNull()?.takeIf { !(it <= 0.0) }?.let { "%.1f".format(it) }
            .orEmpty()
        // Phones prefix the rating with "IMDb ".
        if (!isLeanbackContext && ratingText.isNotEmpty()) ratingText = "IMDb $ratingText"
        holder.rating.apply {
            text = ratingText
            // Any mode other than "hide" and "hide_unwatched" behaves like "show".
            visibility = if (ratingText.isEmpty() ||
                ratingsMode == "hide" ||
                (ratingsMode == "hide_unwatched" && !watched)
            ) View.GONE else View.VISIBLE
        }
        /* Release date: the date part of the provider's value, formatted with
         * [dateFormat]; blank when missing or unparsable. */
        holder.airDate.apply {
            // Keeps the text before 'T' or a space, so "2021-03-14T20:00:00" parses as
            // "2021-03-14". It is formatted from local midnight.
            val releaseDate = episode.releaseDate
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    // Any parse or format failure yields "", which hides the row.
                    try {
                        dateFormat.format(
                            Date.from(
                                LocalDate.parse(
                                        it.substringBefore('T').substringBefore(' ')
                                    )
                                    .atStartOfDay(ZoneId.systemDefault())
                                    .toInstant()
                            )
                        )
                    } catch (e: Exception) {
                        ""
                    }
                }
                .orEmpty()

            text = releaseDate
            visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        // Watched-state badge.
        val watchedMark = holder.watchedMark
        // The mark is always visible. The unwatched state differs only by empty text and
        // background.
        watchedMark.visibility = View.VISIBLE
        if (watched) {
            watchedMark.text = "✓"
            watchedMark.setBackgroundResource(R.drawable.bg_badge)
        } else {
            watchedMark.text = ""
            watchedMark.setBackgroundResource(R.drawable.bg_watched_mark)
        }
        // Progress bar only for in-progress episodes ([1..91]).
        val progressBar = holder.progressBar
        // 0 and anything above 91 hide the bar. A missing bar is skipped.
        if (progress in 1..91) {
            progressBar?.progress = progress
            progressBar?.visibility = View.VISIBLE
        } else {
            progressBar?.visibility = View.GONE
        }
        // Listeners are rebound each time so a recycled row reports its current episode.
        root.setOnClickListener { onClick(episode) }
        root.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) onFocus(episode) }
        root.setOnLongClickListener { onLongClick(episode); true }
        // Only a press of Up is passed on, and consumed; other keys get default handling, such as
        // focus movement and click.
        root.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP) { onKey(episode); true } else false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder {
        val root = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode, parent, false)
        DisplayHelper.prepareItemView(root)
        // The tablet layout is applied once at inflation, so each holder keeps it for its
        // lifetime.
        if (DisplayHelper.isTabletLayout(parent.context) && root is ViewGroup) {
            MobileDetailLayoutHelper.applyTabletLayout(
                root,
                R.id.episodePoster,
                R.id.episodeCode,
                R.id.episodeTitle,
                R.id.episodePlot,
                R.id.episodeRating,
                R.id.episodeDuration,
                R.id.episodeAirDate,
                R.id.watchedMark,
                R.id.episodeProgressBar
            )
        }
        return EpisodeViewHolder(root)
    }

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = episodes[position]
        bind2(holder, episode)
    }

}

/** True on TV-type UI modes or devices with leanback/television features. */
private fun isLeanback(context: Context): Boolean {
    // The safe cast lets a missing service fall through to the feature checks.
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    val packageManager = context.packageManager
    return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
}
