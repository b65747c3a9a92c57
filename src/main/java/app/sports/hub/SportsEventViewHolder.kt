/*
 * Builds the card's four text lines once and reuses them: bind fills them from an event and its
 * day and rewires the click and focus handlers, and updateBroadcastFooter sets the channel line
 * from activity.channelCache. The last bound event and day are kept, so the footer can be
 * refreshed later without a full rebind.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsScoreText
import tv.mitalin.iptv.data.sports.SportsStatus
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Event card: kick-off or live status, the two sides with their score, the league, and a footer
 * naming the user's channel once the guide has matched one.
 */
class SportsEventViewHolder(
    val activity: SportsHubActivity,
    val layout: LinearLayout,
) : RecyclerView.ViewHolder(layout) {
    /**
     * Created once per holder and added in init in this order. Binding changes only their text,
     * colour and visibility, never the layout.
     */
    private val statusText: TextView = activity.createTextView("", activity.mutedTextColor, 11.5f)
    private val titleText: TextView = activity.createTextView("", Color.WHITE, 15f).apply { typeface = Typeface.DEFAULT_BOLD }
    private val leagueText: TextView = activity.createTextView("", activity.mutedTextColor, 11.5f)
    private val footerText: TextView = activity.createTextView("", activity.accentColor, 11.5f)
    /**
     * Stored by bind so updateBroadcastFooter and outside code can read the last bound item. Both
     * are null or empty until the first bind.
     */
    var event: SportsEvent? = null
        private set
    var day: String = ""
        private set

    init {
        val padding = activity.dpToPx(12)
        layout.setPadding(padding, padding, padding, padding)
        layout.addView(statusText)
        layout.addView(titleText)
        layout.addView(leagueText)
        layout.addView(footerText)
    }

    fun bind(event: SportsEvent, day: String) {
        this.event = event
        this.day = day
        // For a live event, the cricket situation is shown only when the match spans more than one
        // playing day. Otherwise the clock is shown, falling back to progress, and trim drops the
        // trailing space if that value is empty.
        statusText.text = when (event.status) {
            // A live multi-day cricket match shows its play day and situation.
            SportsStatus.LIVE -> SportsText.playingDays(event, activity.preferences.timeZone).size
                .takeIf { it > 1 && event.sport.equals("Cricket", ignoreCase = true) }
                ?.let { days -> SportsScoreText.cricketCardSituation(event, SportsText.cricketPlayDay(event, day, activity.preferences.timeZone), days) }
                ?: "• LIVE ${event.displayClock ?: event.progress}".trim()
            SportsStatus.SCHEDULED -> activity.formatStartTime(event)
            else -> event.statusText
        }
        // A flash is used only until its untilMs passes. Its label is put before the status text
        // with two spaces between them.
        activity.scoreFlashes[event.key]?.takeIf { it.untilMs >= System.currentTimeMillis() }?.let { flash -> statusText.text = "${flash.label}  ${statusText.text}" }
        // The colour is set on every bind because a recycled holder may have shown a live event
        // before.
        statusText.setTextColor(if (event.status == SportsStatus.LIVE) activity.liveColor else activity.mutedTextColor)
        // With no score, or when the user hides scores, the title is the plain event title.
        val showScore = SportsScoreText.hasScore(event) && !activity.preferences.hideScores
        titleText.text = when {
            !showScore -> event.title
            // Cricket gives a line a side, with the card's short team code before its score.
            event.sport.equals("Cricket", ignoreCase = true) -> listOf(true, false).joinToString("\n") { home ->
                "${SportsScoreText.cricketCardTeam(if (home) event.home else event.away)}  ${SportsScoreText.cricketCardScore(event, home)}"
            }
            else -> "${event.home}  ${SportsScoreText.pair(event)}  ${event.away}"
        }
        leagueText.text = event.league
        // Both listeners are replaced on each bind so they capture this event rather than one from
        // an earlier binding.
        layout.setOnClickListener { activity.openEventActions(event) }
        layout.setOnFocusChangeListener { view, hasFocus ->
            view.background = activity.buildBorderedBackground(activity.surfaceColor, hasFocus, 14, 8)
            if (hasFocus) {
                activity.onEventSelected(event)
                activity.checkChannelStatus(event, day)
            }
        }
        updateBroadcastFooter()
    }

    /** Names the first channel the guide matched for the event, if any. */
    fun updateBroadcastFooter() {
        // A null event or a missing cache entry gives an empty list, which hides the footer.
        val options = event?.let { activity.channelCache[it.key] }.orEmpty()
        footerText.text = options.firstOrNull()?.let { "On ${it.channel.name}" }.orEmpty()
        footerText.visibility = if (options.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }
}
