/*
 * Shows a season's episodes as cards in a RecyclerView and reports clicks, long presses, focus and
 * key events back through lambdas. Each bind checks whether the device is a television. That
 * result decides card sizing, the label format and the rating prefix. The bind then fills the
 * watched badge, progress bar, Coil thumbnail, rating, runtime and air date from a MetaVideo. The
 * adapter keeps its attached RecyclerView so focusItem can move focus to an episode, scrolling
 * first when the card isn't laid out. Assigning episodes does not refresh rows by itself.
 */
package app.addon.ui

import android.content.Context
import android.content.pm.PackageManager
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import java.time.LocalDate
import java.time.ZoneId
import app.ui.MobileDetailLayoutHelper
import java.text.SimpleDateFormat
import java.util.Locale
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.util.DateTimeParser
import tv.mitalin.iptv.util.DisplayHelper

/**
 * isWatched and getProgress are called on every bind. onKey returns true when it consumed the
 * event.
 */
class EpisodeAdapter(
    val onEpisodeClick: (MetaVideo) -> Unit,
    private val onEpisodeLongClick: (MetaVideo) -> Boolean,
    private val onFocusChange: (Int, MetaVideo) -> Unit,
    private val onKey: (Int, KeyEvent) -> Boolean,
    private val isWatched: (MetaVideo) -> Boolean,
    private val getProgress: (MetaVideo) -> Int,
) : RecyclerView.Adapter<EpisodeAdapter.CardViewHolder>() {

    /**
     * The add-on player's form: play an episode, bring the seasons row up when an episode takes
     * focus, step the season by -1/+1 from the up and down keys (true when it moved), and the
     * watched state and progress (percent) of an episode.
     */
    constructor(
        onPlay: (Any?) -> Any?,
        onFocusSeasons: () -> Any?,
        onStepSeason: (Any?) -> Any?,
        watched: (Any?) -> Any?,
        progress: (Any?) -> Any?,
    ) : this(
        { video -> onPlay(video) },
        { false },
        { _, _ -> onFocusSeasons() },
        { _, event ->
            event.action == KeyEvent.ACTION_DOWN && when (event.keyCode) {
                // Only ACTION_DOWN steps the season, so one press moves once. The key counts as
                // handled only when onStepSeason returns exactly true, and any other result, null
                // included, lets it through. A progress value that isn't an Int is read as 0.
                KeyEvent.KEYCODE_DPAD_UP -> onStepSeason(-1) == true
                KeyEvent.KEYCODE_DPAD_DOWN -> onStepSeason(1) == true
                else -> false
            }
        },
        { video -> watched(video) == true },
        { video -> (progress(video) as? Int) ?: 0 },
    )

    /**
     * itemWidth and itemHeight take effect only when both are positive. They then fix the TV card
     * size and the thumbnail decode size, while 0 keeps the layout's own size.
     */
    var itemWidth: Int = 0
    var itemHeight: Int = 0
    private var recyclerView: RecyclerView? = null
    var dimUnwatched: Boolean = false
    /**
     * Only "hide" and "hide_unwatched" change anything, and any other value shows the rating.
     */
    var ratingsVisibility: String = "show"
    /**
     * Passed to Coil's allowRgb565, which lets thumbnails decode with 16-bit pixels to use less
     * memory.
     */
    var useRgb565: Boolean = true

    /**
     * Gives day, full month name and year in the device's default locale.
     */
    private val airDateFormat = SimpleDateFormat("d MMMM yyyy", Locale.getDefault())

    var episodes: List<MetaVideo> = emptyList()

    /**
     * Out-of-range indexes are ignored, and nothing happens while the adapter is detached.
     */
    fun focusItem(index: Int) {
        val rv = recyclerView ?: return
        if (index < 0 || index >= episodes.size) return
        val vh = rv.findViewHolderForAdapterPosition(index)
        if (vh != null) {
            vh.itemView.requestFocus()
        } else {
            // The card isn't bound yet, so the list scrolls first. The focus request is posted so
            // it runs after the layout has created the view, and it is skipped if there is still
            // no view.
            rv.scrollToPosition(index)
            rv.post {
                val lm = rv.layoutManager
                val child = lm?.findViewByPosition(index)
                child?.requestFocus()
            }
        }
    }

    /**
     * Compares the episode field, falling back to number, then to 0. It returns -1 when nothing
     * matches, and a search for 0 also matches episodes with neither number.
     */
    fun indexOfEpisode(episodeNum: Int): Int = episodes.indexOfFirst { (it.episode ?: it.number ?: 0) == episodeNum }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Used only by focusItem, and cleared on detach so no view is kept after removal.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_episode, parent, false)
        DisplayHelper.disableTouchFocusRecursive(view)
        // On non-TV devices the card is rebuilt into the mobile layout, and the helper receives
        // the view ids it must keep.
        if (DisplayHelper.isNotTelevision(parent.context) && view is ViewGroup) {
            MobileDetailLayoutHelper.buildEpisodeCard(
                view,
                R.id.episodeInfoContainer, R.id.episodeTitle, R.id.episodeSubtitle,
                R.id.episodeStatusText, R.id.episodeRatingText, R.id.episodeOverviewText,
                R.id.episodeDurationText, R.id.episodeAirDateText, R.id.episodeThumbnail,
            )
        }
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val episode = episodes[position]
        val itemContext = holder.itemView.context
        // Television UI mode or a leanback/television system feature counts as TV
        val uiModeManager = itemContext.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
        val packageManager = itemContext.packageManager
        val isTelevision = uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        val isMobile = !isTelevision

        // The fixed size applies on TV only, and mobile cards keep their inflated layout params.
        if (itemWidth > 0 && itemHeight > 0 && isTelevision) {
            val lp = holder.itemView.layoutParams
            lp.width = itemWidth
            lp.height = itemHeight
            holder.itemView.layoutParams = lp
        }

        val watched = isWatched(episode)
        val progressPct = getProgress(episode)

        holder.status.visibility = View.VISIBLE

        val bar = holder.progress
        // The bar shows only for partial progress: 50 shows it, while 0 or 100 hide it. A watched
        // episode never shows it, whatever its percent.
        val inProgress = !watched && progressPct in 1..99
        if (watched) {
            holder.status.text = "\u2713"
            holder.status.setBackgroundResource(R.drawable.badge_watched)
            bar.visibility = View.GONE
        } else {
            holder.status.text = ""
            holder.status.setBackgroundResource(R.drawable.badge_unwatched)
        }
        if (inProgress) {
            bar.progress = progressPct
            bar.visibility = View.VISIBLE
        } else {
            bar.visibility = View.GONE
        }

        val imageUrl = episode.thumbnail
        val imageView = holder.poster
        val request = ImageRequest.Builder(imageView.context)
            .data(imageUrl)
            .target(imageView)
            .apply {
                // The decode size matches the card when it is known, so the image isn't decoded
                // larger than it is drawn.
                if (itemWidth > 0 && itemHeight > 0) {
                    size(itemWidth, itemHeight)
                }
                allowRgb565(useRgb565)
                crossfade(false)
                placeholder(R.color.placeholder)
                error(R.color.placeholder)
            }
            .build()
        // The load runs asynchronously, and onViewRecycled disposes it so a reused card doesn't
        // receive the previous episode's thumbnail.
        Coil.imageLoader(imageView.context).enqueue(request)
        // Unwatched thumbnails are dimmed only when dimUnwatched is on.
        imageView.alpha = if (dimUnwatched && !watched) 0.35f else 1.0f

        val seasonNum = episode.season ?: 0
        val episodeNum = episode.episode ?: episode.number ?: 0
        // Season 2, episode 5 gives "S2E5" on mobile and "S2 · E5" on TV. Season 0, episode 5
        // gives "E5" or "Episode 5", and episode 0 gives an empty label.
        val episodeLabel = if (isMobile) {
            when {
                seasonNum > 0 && episodeNum > 0 -> "S${seasonNum}E$episodeNum"
                episodeNum > 0 -> "E$episodeNum"
                else -> ""
            }
        } else {
            when {
                seasonNum > 0 && episodeNum > 0 -> "S$seasonNum \u00b7 E$episodeNum"
                episodeNum > 0 -> "Episode $episodeNum"
                else -> ""
            }
        }
        holder.title.text = episodeLabel

        holder.subtitle.text = episode.displayName
        holder.year.text = episode.overview ?: ""

        val ratingValue = episode.rating?.toDoubleOrNull()
        // A rating that doesn't parse, or is 0 or below, gives an empty string and hides the
        // field. "7.25" formats as "7.3", with the separator set by the default locale.
        val ratingStr = if (ratingValue != null && !(ratingValue <= 0.0)) {
            String.format("%.1f", ratingValue)
        } else ""
        holder.rating.text = if (isMobile && ratingStr.isNotEmpty()) {
            "IMDb $ratingStr"
        } else {
            ratingStr
        }
        // The first matching case wins, so an empty rating is hidden even in show mode.
        holder.rating.visibility = when {
            ratingStr.isEmpty() -> View.GONE
            ratingsVisibility == "hide" -> View.GONE
            ratingsVisibility == "hide_unwatched" -> if (watched) View.VISIBLE else View.GONE
            else -> View.VISIBLE
        }

        val runtimeStr = episode.runtime?.trim() ?: ""
        // "45" becomes "45m", and "45 min" is kept as it is. Blank, "0" and "0 min" hide the
        // duration field.
        val durationStr = if (runtimeStr.isBlank() || runtimeStr == "0" || runtimeStr.equals("0 min", ignoreCase = true)) {
            ""
        } else {
            val isNumeric = runtimeStr.all { it.isDigit() }
            if (isNumeric) "${runtimeStr}m" else runtimeStr
        }
        if (!durationStr.isBlank()) {
            holder.genre.text = durationStr
            holder.genre.visibility = View.VISIBLE
        } else {
            holder.genre.visibility = View.GONE
        }

        val dateStr = episode.released ?: episode.firstAired
        // released is preferred over firstAired, and a date that doesn't parse hides the badge.
        val parsedDate: LocalDate? = DateTimeParser.parseLocalDate(dateStr, ZoneId.systemDefault())

        // A formatting failure is caught and yields an empty string, which hides the badge.
        val airDateStr = parsedDate?.let { date ->
            runCatching {
                airDateFormat.format(
                    java.util.Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant())
                )
            }.getOrNull()
        } ?: ""
        holder.badge.text = airDateStr
        holder.badge.visibility = if (!holder.badge.text.isNullOrBlank()) View.VISIBLE else View.GONE

        val isTv = !isMobile
        holder.itemView.setOnClickListener { onEpisodeClick(episode) }
        // A long press always reports the event as consumed, whatever the callback returns.
        holder.itemView.setOnLongClickListener { onEpisodeLongClick(episode); true }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Title and subtitle are marked selected only on TV.
                if (isTv) {
                    holder.title.isSelected = true
                    holder.subtitle.isSelected = true
                }
                // The position is read when the event happens, because items may have moved since
                // the bind. During pending updates it is NO_POSITION, and the callback is skipped.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onFocusChange(pos, episode)
                }
            }
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            val pos = holder.bindingAdapterPosition
            // Keys pass through unhandled when the position is unknown or the list is empty.
            if (pos != RecyclerView.NO_POSITION && episodes.isNotEmpty()) {
                onKey(pos, event)
            } else false
        }
    }

    override fun getItemCount(): Int = episodes.size

    override fun onViewRecycled(holder: CardViewHolder) {
        // Cancels any image load still pending for this view before the holder is reused.
        CoilUtils.dispose(holder.poster)
        super.onViewRecycled(holder)
    }

    /**
     * Field names follow the layout loosely: year shows the overview, badge the air date and genre
     * the duration.
     */
    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.episodeTitle)
        val subtitle: TextView = itemView.findViewById(R.id.episodeSubtitle)
        val year: TextView = itemView.findViewById(R.id.episodeOverviewText)
        val rating: TextView = itemView.findViewById(R.id.episodeRatingText)
        val badge: TextView = itemView.findViewById(R.id.episodeAirDateText)
        val genre: TextView = itemView.findViewById(R.id.episodeDurationText)
        val status: TextView = itemView.findViewById(R.id.episodeStatusText)
        val poster: ImageView = itemView.findViewById(R.id.episodeThumbnail)
        val progress: ProgressBar = itemView.findViewById(R.id.episodeProgress)
    }
}
