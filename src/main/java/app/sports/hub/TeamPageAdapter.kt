/*
 * Renders the rows of a team page in a RecyclerView through ListAdapter, which uses the supplied
 * diff callback to decide which rows to rebind. AboutKey items get an AboutTextView as view type
 * 1, and every other item gets a vertical LinearLayout as view type 0. For type 0,
 * onBindViewHolder empties that layout and rebuilds it for the item's kind: a team header, a
 * section title, a notice, a fixture row or a lineup player. Labels, rows, badges, colors, sizes
 * and click callbacks all come from hub, so this adapter only arranges them.
 */
package app.sports.hub

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.data.sports.SportsScoreText
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class TeamPageAdapter(
    val activity: SportsHubActivity,
    val hub: SportsTeamList,
    diffCallback: LabeledItemDiff,
) : ListAdapter<LabeledItem, PlaceholderViewHolder>(diffCallback) {
    /**
     * There are only two view types, so a holder made for AboutKey is never bound to a row item
     * and the reverse never happens either. The casts in onBindViewHolder rely on this.
     */
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is AboutKey) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceholderViewHolder {
        val view = if (viewType == 1) AboutTextView(activity, hub.strokeColor, hub.filter)
        else LinearLayout(hub.context).apply { orientation = LinearLayout.VERTICAL }
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return PlaceholderViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaceholderViewHolder, position: Int) {
        val item = getItem(position)
        when (item) {
            is AboutKey -> {
                val view = holder.itemView as AboutTextView
                // Returns early when the view already holds this bio, so updateText is not
                // repeated for unchanged text.
                if (item.bio == view.text) {
                    return
                }
                view.text = item.bio.trim()
                view.contentDescription = "About. ${view.text}. Select to read more."
                view.updateText()
                return
            }
            else -> Unit
        }
        // Rows are rebuilt from scratch on every bind.
        val layout = holder.itemView as LinearLayout
        // Holders are recycled across item kinds, so the focus, click listener, background,
        // padding and description left by a previous header or fixture row must be cleared before
        // the new content is built.
        layout.removeAllViews()
        layout.background = null
        layout.isFocusable = false
        layout.setOnClickListener(null)
        layout.isClickable = false
        layout.minimumHeight = 0
        layout.setPadding(0, 0, 0, 0)
        layout.contentDescription = null
        when (item) {
            is HeaderItem -> {
                layout.isFocusable = true
                layout.background = hub.createFocusBackground()
                layout.contentDescription = "${item.team.name} team profile"
                val row = hub.createRow().apply {
                    setPadding(hub.dp(4), hub.dp(4), hub.dp(4), hub.dp(8))
                }
                val team = item.team
                val detailsTeam = item.details?.team
                // The details badge is chosen whenever the details carry a team. If that badge is
                // null, takeIf yields null and the team's own badge is used instead.
                val badge = hub.styleProvider(
                    team.name,
                    detailsTeam?.badge.takeIf { item.details?.team != null } ?: team.badge,
                    40,
                )
                row.addView(badge, LinearLayout.LayoutParams(hub.dp(40), hub.dp(40)).apply {
                    marginEnd = hub.dp(10)
                })
                val titleColumn = LinearLayout(hub.context).apply { orientation = LinearLayout.VERTICAL }
                titleColumn.addView(hub.createLabel(team.name, 0xFFFFFFFF.toInt(), if (hub.isTv) 17f else 20f).apply {
                    typeface = Typeface.DEFAULT_BOLD
                })
                val details = item.details
                // Cricket teams show the sport name instead of the league.
                val league = if (team.sport.equals("Cricket", true)) "Cricket" else details?.leagueName.orEmpty().ifBlank { SportsText.sportDisplayName(team.sport) }
                val country = details?.country.orEmpty().ifBlank { team.country }
                val founded = details?.founded?.takeUnless { it.isBlank() }?.let { "Founded $it" }.orEmpty()
                // Blank parts are dropped before joining. Example: league "League A", blank
                // details country with team country "Spain", founded "1902" and blank venue give
                // "League A · Spain · Founded 1902".
                val subtitle = listOf(
                    league,
                    country,
                    founded,
                    details?.venue.orEmpty(),
                ).filter { it.isNotBlank() }.joinToString(" · ")
                titleColumn.addView(hub.createLabel(subtitle, hub.mutedColor, if (hub.isTv) 10.5f else 12f).apply {
                    maxLines = 2
                    setPadding(0, hub.dp(3), 0, 0)
                })
                row.addView(titleColumn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                layout.addView(row)
            }
            is SectionKey -> {
                layout.addView(hub.createLabel(item.title, hub.mutedColor, if (hub.isTv) 9f else 10.5f).apply {
                    letterSpacing = 0.1f
                    setPadding(hub.dp(4), hub.dp(10), 0, hub.dp(4))
                })
            }
            is NoticeFailure -> {
                layout.addView(hub.createLabel(item.text, hub.mutedColor, if (hub.isTv) 10.5f else 12f).apply {
                    maxLines = 2
                    setPadding(hub.dp(4), hub.dp(4), hub.dp(4), hub.dp(6))
                })
            }
            is FixtureKey -> {
                val event = item.event
                // The opponent is the side that is not the hub's own team.
                val teamText = if (event.homeId == hub.team.id || SportsText.conservativeTeamKey(event.home, event.sport) == SportsText.conservativeTeamKey(hub.team.name, hub.team.sport)) event.away else event.home
                // This uses the same test as teamText, so the badge always belongs to the side
                // shown as the opponent. When neither the id nor the name key matches, the hub
                // team is treated as away and the home side is shown.
                val badge = if (event.homeId == hub.team.id || SportsText.conservativeTeamKey(event.home, event.sport) == SportsText.conservativeTeamKey(hub.team.name, hub.team.sport)) event.awayBadge else event.homeBadge
                val row = hub.createRow().apply {
                    setPadding(hub.dp(6), hub.dp(3), hub.dp(6), hub.dp(3))
                }
                row.addView(hub.styleProvider(teamText.ifBlank { event.title }, badge, 22), LinearLayout.LayoutParams(hub.dp(22), hub.dp(22)).apply {
                    marginEnd = hub.dp(8)
                })
                val text = LinearLayout(hub.context).apply { orientation = LinearLayout.VERTICAL }
                // The score is built only for result rows and only when hub.listener returns true.
                // Otherwise it stays empty, which hides the score line below and adds nothing to
                // the content description.
                val score = if (item.result && hub.listener.invoke() == true) SportsScoreText.pair(event) else ""
                text.addView(hub.createLabel(if (teamText.isNotBlank()) "vs $teamText" else event.title, 0xFFFFFFFF.toInt(), if (hub.isTv) 12.5f else 14f).apply { typeface = Typeface.DEFAULT_BOLD })
                // The meta line shows hub.teamCallback's text for the event, followed by the match
                // type, or by the league when the match type is blank.
                val meta = "${hub.teamCallback.invoke(event)}  ·  ${event.matchType.ifBlank { event.league }}"
                text.addView(hub.createLabel(meta, hub.mutedColor, if (hub.isTv) 10f else 11.5f).apply { setPadding(0, hub.dp(1), 0, 0) })
                if (item.result && score.isNotBlank()) {
                    text.addView(hub.createLabel(score, 0xFFFFFFFF.toInt(), if (hub.isTv) 10.5f else 12f).apply {
                        // Cricket scores may wrap to four lines, which the taller 88 row height
                        // chosen below leaves room for.
                        maxLines = if (event.sport == "Cricket") 4 else 1
                        setPadding(0, hub.dp(2), 0, 0)
                    })
                }
                row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(hub.createLabel("›", hub.mutedColor, 16f))
                // Row height depends on the row kind: result rows use 88 for Cricket and 52
                // otherwise, and other rows use 36 on TV and 52 elsewhere.
                layout.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hub.dp(if (item.result) if (event.sport == "Cricket") 88 else 52 else if (hub.isTv) 36 else 52)))
                layout.isFocusable = true
                layout.isClickable = true
                // Blocking descendant focus makes the whole row the single focus and click target,
                // so focus moved by keys or a remote lands on the row that holds the click
                // listener.
                layout.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                layout.background = hub.createFocusBackground()
                layout.contentDescription = "${event.title}. ${hub.teamCallback.invoke(event)}. ${event.league}$score"
                // A click passes the fixture event to hub.eventCallback.
                layout.setOnClickListener { hub.eventCallback.invoke(event) }

            }
            is LineupPlayerKey -> {
                val row = hub.createRow().apply {
                    setPadding(hub.dp(6), hub.dp(4), hub.dp(6), hub.dp(4))
                }
                val player = item.player
                player.avatar
                // Player rows pass a null badge, so styleProvider gets only the player name and
                // the size.
                row.addView(hub.styleProvider(player.name, null, 24), LinearLayout.LayoutParams(hub.dp(24), hub.dp(24)).apply {
                    marginEnd = hub.dp(7)
                })
                // The number and position columns have fixed widths and the name takes the
                // remaining weight, so columns line up across rows. The position column is 90 wide
                // on TV and 105 otherwise.
                row.addView(hub.createLabel(player.number, hub.strokeColor, 11f), LinearLayout.LayoutParams(hub.dp(26), ViewGroup.LayoutParams.WRAP_CONTENT))
                row.addView(hub.createLabel(player.name, 0xFFFFFFFF.toInt(), if (hub.isTv) 12f else 14f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(hub.createLabel(player.positionGroup, hub.mutedColor, 10f), LinearLayout.LayoutParams(hub.dp(if (hub.isTv) 90 else 105), ViewGroup.LayoutParams.WRAP_CONTENT))
                layout.addView(row)
            }
            else -> Unit
        }
        (holder.itemView as LinearLayout).tag = item.name
    }
}
