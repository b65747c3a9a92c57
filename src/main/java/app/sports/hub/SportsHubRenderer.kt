/*
 * Builds the sports hub's scrollable content on the main thread from data that SportsHubLoader
 * computes on Dispatchers.Default. render() runs the loader, then discards the result if the
 * shared generation counter has moved past requestId, the lifecycle flag is set, or the activity
 * is finishing or destroyed. It then clears contentLayout and fills one of three layouts picked by
 * the loaded tab: sports, teams (a browse view when the query is blank, search results otherwise)
 * or competitions. Row click handlers receive the Ref holders, sets and views passed to the
 * constructor, so they act on the same state the activity owns. Last, focus returns to the view
 * tagged focusTag, if one exists.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.addon.ui.MultiActionLambda
import app.settings.ActionLambda
import app.ui.KeyHandler
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsStatus
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Rebuilds the sports hub content for the active tab once its data has been prepared off the main thread.
 */
class SportsHubRenderer(
    private val requestId: Int,
    private val generation: Ref.IntRef,
    private val lifecycleState: Ref.BooleanRef,
    private val hubActivity: SportsHubActivity,
    private val contentLayout: LinearLayout,
    private val focusTag: String?,
    private val sport: String?,
    private val query: String,
    private val followedSports: Set<String>,
    private val country: String,
    private val popularLeagues: List<SportsTeam>,
    private val allLeagues: List<SportsTeam>,
    private val teamList: List<SportsEvent>,
    private val sportList: List<SportsLeague>,
    private val eventList: List<String>,
    private val teamsByLeague: LinkedHashMap<String, SportsTeam>,
    private val featuredIds: Set<String>,
    private val loadingLeagueIds: Set<String>,
    private val countryIds: Set<String>,
    private val headerView: TextView,
    private val titleView: TextView,
    private val emptyView: TextView,
    private val refreshFlag: Ref.BooleanRef,
    private val footerLayout: LinearLayout,
    private val sportSelector: Ref.ObjectRef<Any?>,
    private val leagueSelector: Ref.ObjectRef<Any?>,
    private val teamSelector: Ref.ObjectRef<Any?>,
    private val rosterSelector: Ref.ObjectRef<Any?>,
    private val searchField: EditText,
    private val favoriteLeagueIds: Set<String>,
    private val leagueTeamsMap: Map<String, List<SportsTeam>>,
    private val expandedCountries: Set<String>,
    private val expandedLeagues: Set<String>,
    private val followHandler: Ref.ObjectRef<Any?>,
    private val unfollowHandler: Ref.ObjectRef<Any?>,
    private val toggleHandler: Ref.ObjectRef<Any?>
) {
    // Must be called from a coroutine running on the main thread, because every view change after
    // withContext returns runs on the caller's dispatcher. Each call rebuilds the whole content
    // from scratch.
    suspend fun render() {
        // The loader gets only snapshots and sets taken from the constructor, so the heavy
        // filtering runs off the main thread. withContext suspends until load() finishes and then
        // resumes on the caller's dispatcher.
        val state = withContext(
            Dispatchers.Default,
        ) { SportsHubLoader(query, followedSports, country, popularLeagues, allLeagues, teamList, sportList, eventList, teamsByLeague, sport, featuredIds, loadingLeagueIds, countryIds).load() }
        // A newer request or a closed screen makes these results stale.
        if (requestId != generation.element || lifecycleState.element) return
        // This check is separate from the flag check above: the activity can be finishing or
        // destroyed before either shared flag changes, and adding views to a dead activity's
        // layout must be avoided.
        if (hubActivity.isFinishing() || hubActivity.isDestroyed()) return
        // Everything from the previous render is dropped, so no earlier row, listener or badge
        // survives a rebuild.
        contentLayout.removeAllViews()
        val text = state.query
        val activeTab = state.tab
        // Only the exact strings "Sports" and "Teams" select the first two layouts; any other tab
        // value falls through to the competitions layout at the end.
        if (activeTab == "Sports") {
            contentLayout.addView(hubActivity.sectionHeader("SPORTS"))
            hubActivity.makeText("Followed sports appear in your For You home screen.", hubActivity.mutedColor, 12f).let { textView ->
                textView.setPadding(hubActivity.dp(4), 0, hubActivity.dp(4), hubActivity.dp(8))
                contentLayout.addView(textView)
            }
            // Each entry is a pair whose first element is cast to the sport name String and whose
            // second to a Number holding that sport's count of matches today.
            val list = state.sports
            if (list.isEmpty()) {
                hubActivity.makeText("No sports matching your search.", hubActivity.mutedColor, 12.5f).let { textView2 ->
                    textView2.setPadding(hubActivity.dp(4), hubActivity.dp(6), hubActivity.dp(4), hubActivity.dp(10))
                    contentLayout.addView(textView2)
                }
            } else {
                // useGridLayout() decides between a grid container and a plain list container for
                // the sport rows; only the list container is explicitly made visible here.
                val linearLayoutH0 = if (hubActivity.useGridLayout()) {
                    hubActivity.gridContainer()
                } else {
                    hubActivity.listContainer().apply {
                        visibility = View.VISIBLE
                    }
                }
                for (pair in list) {
                    val str2 = pair.first as String
                    val iIntValue = (pair.second as Number).toInt()
                    // With a count of 1 the subtitle reads "1 match today", with 3 it reads "3
                    // matches today", and with 0 or a negative count it reads "Follow to include
                    // in For You".
                    val str3 = if (iIntValue > 0) "${iIntValue} ${(if (iIntValue == 1) "match" else "matches")} today" else "Follow to include in For You"
                    // A 30dp round holder with a dark fill and a 12dp end margin, into which
                    // bindSportBadge places the sport icon.
                    val frameLayout = android.widget.FrameLayout(hubActivity).apply {
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setColor(Color.rgb(24, 34, 52))
                        }
                        layoutParams = LinearLayout.LayoutParams(hubActivity.dp(30), hubActivity.dp(30)).apply { marginEnd = hubActivity.dp(12) }
                    }
                    // The icon is tinted with the accent color when the sport is already saved in
                    // preferences, and white otherwise.
                    bindSportBadge(frameLayout, hubActivity, str2)
                    val subtitleTextView = hubActivity.makeText(str3, hubActivity.mutedColor, 11.5f)
                    val onFollowClick = SportsActionCallback(hubActivity, str2, 5)
                    // Unlike the other two callbacks, this one also receives the badge holder,
                    // along with the header, title and empty views and refreshFlag.
                    val onUnfollowClick = ActionLambda(hubActivity, str2, frameLayout, headerView, titleView, emptyView, refreshFlag, 5)
                    val onActionClick = toggleHandler
                    // buildItemRow gets the badge, the title, the subtitle view and the three
                    // callbacks in that order. The same order is used for the team and league rows
                    // further down.
                    val sportItemRow = SportsHubActivity.buildItemRow(
                        hubActivity,
                        frameLayout,
                        str2,
                        subtitleTextView,
                        onFollowClick,
                        onUnfollowClick,
                        SportsActionHandler(hubActivity, str2, onActionClick, 0)
                    ).apply {
                        // The tag follows the pattern follow_sport_row_ plus the sport name, for
                        // example follow_sport_row_Tennis. A later render can find this row again
                        // through focusTag.
                        tag = "follow_sport_row_$str2"
                    }
                    linearLayoutH0.addView(sportItemRow)
                }
                contentLayout.addView(linearLayoutH0)
            }
        } else if (activeTab == "Teams") {
            // A blank query shows three browse sections (playing today, popular competitions,
            // browse by country). Any other query shows only search results.
            if (text.isBlank()) {
                val top = state.upcomingEvents
                if (top.isNotEmpty()) {
                    contentLayout.addView(hubActivity.sectionHeader("PLAYING TODAY"))
                    val linearLayoutH02 = hubActivity.listContainer().apply { visibility = View.VISIBLE }
                    // No more than 12 rows are drawn even if the loader returns more. Each entry
                    // pairs a team with one of its events.
                    top.take(12).forEach { (first, first2) ->
                        val sportsTeam = first
                        val sportsEvent = first2
                        // The opponent is whichever side is not this team: if the event's homeId
                        // equals the team id, the away name is shown, otherwise the home name. For
                        // team id T1 and homeId T1, the row shows the away side.
                        val teamName = SportsHubActivity.displayName(if (sportsEvent.homeId == sportsTeam.id) sportsEvent.away else sportsEvent.home)
                        val frameLayoutL0 = hubActivity.rowLayout()
                        // Live events get a bold "• Live" label followed by the opponent and
                        // league. Other events show the time from eventTimeLabel in place of the
                        // live label.
                        if (sportsEvent.status == SportsStatus.LIVE) {
                            frameLayoutL0.addView(hubActivity.makeText("• Live", hubActivity.liveColor, 11.5f).apply { typeface = Typeface.DEFAULT_BOLD })
                            frameLayoutL0.addView(hubActivity.makeText(" · vs $teamName · ${sportsEvent.league}", hubActivity.mutedColor, 11.5f).apply {
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            })
                        } else {
                            frameLayoutL0.addView(hubActivity.makeText("vs $teamName · ${hubActivity.eventTimeLabel(sportsEvent)} · ${sportsEvent.league}", hubActivity.mutedColor, 11.5f).apply {
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.END
                            })
                        }
                        // The badge key is computed once and shared by the badge frame and
                        // FollowTeamAction, so both use the same key for this team.
                        val badgeKey = hubActivity.teamBadgeKey(sportsTeam.id, sportsTeam.name, sportsTeam.sport, sportsTeam.badge)
                        val playingTeamName = hubActivity.badgeFrame(false, sportsTeam.name, 32, badgeKey).apply {
                            layoutParams = LinearLayout.LayoutParams(hubActivity.dp(32), hubActivity.dp(32)).apply { marginEnd = hubActivity.dp(10) }
                        }
                        val cleanTeamName = SportsHubActivity.displayName(sportsTeam.name)
                        val onFollowClick = TeamFollowAction(hubActivity, sportsTeam, 5)
                        val onUnfollowClick = FollowTeamAction(
                            badgeKey, sportsTeam, hubActivity, headerView, titleView, emptyView, footerLayout, sportSelector, leagueSelector,
                            teamSelector, rosterSelector, searchField, refreshFlag
                        )
                        val onActionClick = TeamFollowAction(hubActivity, sportsTeam, 6)
                        val playingTeamItemRow = SportsHubActivity.buildItemRow(
                            hubActivity,
                            playingTeamName,
                            cleanTeamName,
                            frameLayoutL0,
                            onFollowClick,
                            onUnfollowClick,
                            onActionClick
                        )
                        linearLayoutH02.addView(playingTeamItemRow)
                    }
                    contentLayout.addView(linearLayoutH02)
                }

                val bottom = state.finishedEvents
                if (bottom.isNotEmpty()) {
                    // With a sport filter, the header becomes POPULAR · plus the sport's display
                    // name in upper case; without one, it reads POPULAR COMPETITIONS.
                    val athleticsLabel = if (sport != null) {
                        val displaySportName = SportsText.sportDisplayName(sport)
                        "POPULAR · ${displaySportName.uppercase()}"
                    } else {
                        "POPULAR COMPETITIONS"
                    }
                    contentLayout.addView(hubActivity.sectionHeader(athleticsLabel))
                    val linearLayoutH03 = hubActivity.listContainer().apply { visibility = View.VISIBLE }
                    bottom.forEach { sportsLeague ->
                        val isAthleticsSelected = favoriteLeagueIds.contains(sportsLeague.id)
                        // This key is used as the row's tag and is also handed to
                        // LeagueSelectListener, which lets focus return to this row by tag after
                        // the list is rebuilt.
                        val tagKey = "popular_league_${sportsLeague.id}"
                        // The row itself is the focus and click target, so a D-pad user moves
                        // between whole rows. Its background starts in the unfocused style, and
                        // FocusBackgroundListener is installed for focus changes.
                        val competitionRow = hubActivity.rowLayout().apply {
                            tag = tagKey
                            isFocusable = true
                            isClickable = true
                            // D-pad focus lands on the whole row and never on its badge or text children.
                            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            setPadding(hubActivity.dp(12), hubActivity.dp(11), hubActivity.dp(12), hubActivity.dp(11))
                            background = createRowBackground(hubActivity, false)
                            onFocusChangeListener = FocusBackgroundListener(hubActivity, 17)
                            setOnKeyListener(KeyHandler(4))
                        }
                        val competitionBadge = hubActivity.badgeFrame(false, sportsLeague.name, 26, hubActivity.leagueBadgeKey(sportsLeague.id, sportsLeague.name, sportsLeague.badge))
                        competitionRow.addView(competitionBadge, LinearLayout.LayoutParams(hubActivity.dp(26), hubActivity.dp(26)).apply {
                            marginEnd = hubActivity.dp(10)
                        })
                        val competitionName = hubActivity.makeText(sportsLeague.name, -1, 14f).apply {
                            typeface = Typeface.DEFAULT_BOLD
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                        }
                        // Zero width with weight 1 lets the name take the leftover space and
                        // ellipsize, keeping the count and arrow visible.
                        competitionRow.addView(competitionName, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        // The team count appears only when leagueTeamsMap holds a non-empty list
                        // for this league id; a missing or empty list shows no count.
                        val splittedLinkHeaderView = leagueTeamsMap[sportsLeague.id]
                        if (!splittedLinkHeaderView.isNullOrEmpty()) {
                            val competitionTeamValue = hubActivity.makeText(splittedLinkHeaderView.size.toString(), hubActivity.mutedColor, 12f).apply {
                                setPadding(0, 0, hubActivity.dp(8), 0)
                            }
                            competitionRow.addView(competitionTeamValue)
                        }
                        // Membership of the league id in favoriteLeagueIds sets the arrow here and
                        // also decides, below, whether a block is drawn under the row.
                        val competitionExpand = hubActivity.makeText(if (isAthleticsSelected) "⌃" else "⌄", hubActivity.mutedColor, 15f).apply {
                            typeface = Typeface.DEFAULT_BOLD
                        }
                        competitionRow.addView(competitionExpand)
                        // These locals only rename constructor fields before they are passed to
                        // the listener; no copies are made.
                        val onSelectedClick = favoriteLeagueIds
                        val onLeagueClick = expandedCountries
                        val onHeaderTap = leagueTeamsMap
                        val onBackTap = expandedLeagues
                        val onFooterTap = toggleHandler
                        // The listener receives generation, lifecycleState and contentLayout,
                        // together with the sets that control expansion, so a click can act on the
                        // same state this render used.
                        competitionRow.setOnClickListener(
                            LeagueSelectListener(
                                isAthleticsSelected,
                                onSelectedClick,
                                sportsLeague,
                                tagKey,
                                onHeaderTap,
                                onLeagueClick,
                                hubActivity,
                                generation,
                                followHandler,
                                sportSelector,
                                teamSelector,
                                leagueSelector,
                                unfollowHandler,
                                titleView,
                                emptyView,
                                footerLayout,
                                rosterSelector,
                                searchField,
                                headerView,
                                refreshFlag,
                                lifecycleState,
                                contentLayout,
                                onBackTap,
                                onFooterTap
                            )
                        )
                        linearLayoutH03.addView(competitionRow)
                        // Under an open row, a league id found in expandedCountries shows a
                        // loading line even if teams are already in the map. Otherwise a non-empty
                        // team list is drawn, and failing both a "no roster" message appears.
                        if (isAthleticsSelected) {
                            val sportsTeamList = leagueTeamsMap[sportsLeague.id]
                            if (expandedCountries.contains(sportsLeague.id)) {
                                hubActivity.makeText("Loading ${sportsLeague.name} teams...", hubActivity.mutedColor, 12f).let { textView3 ->
                                    textView3.setPadding(hubActivity.dp(14), hubActivity.dp(8), hubActivity.dp(14), hubActivity.dp(10))
                                    linearLayoutH03.addView(textView3)
                                }
                            } else if (!sportsTeamList.isNullOrEmpty()) {
                                // buildTeamList turns the league's team list into one view, wired
                                // to the same shared selectors, search field and refreshFlag that
                                // the other rows use.
                                val teamsViewCount = SportsHubActivity.buildTeamList(
                                    hubActivity,
                                    headerView,
                                    titleView,
                                    emptyView,
                                    footerLayout,
                                    sportSelector,
                                    leagueSelector,
                                    teamSelector,
                                    rosterSelector,
                                    searchField,
                                    refreshFlag,
                                    sportsTeamList
                                )
                                linearLayoutH03.addView(teamsViewCount)
                            } else {
                                hubActivity.makeText("No club roster supplied for this competition.", hubActivity.mutedColor, 12f).let { textView4 ->
                                    textView4.setPadding(hubActivity.dp(14), hubActivity.dp(8), hubActivity.dp(14), hubActivity.dp(10))
                                    linearLayoutH03.addView(textView4)
                                }
                            }
                        }
                    }
                    contentLayout.addView(linearLayoutH03)
                }

                // Each filter entry maps a country name (the key) to a collection of teams (the
                // value). Map iteration order sets the order of the country rows.
                val filters = state.filters
                if (filters.isNotEmpty()) {
                    contentLayout.addView(hubActivity.sectionHeader("BROWSE BY COUNTRY"))
                    val linearLayoutH04 = hubActivity.listContainer().apply { visibility = View.VISIBLE }
                    filters.entries.forEach { (cleanVersionForeignEventName, homeTeamId) ->
                        val isForeignHeader = expandedLeagues.contains(cleanVersionForeignEventName)
                        val tagKey = "country_row_$cleanVersionForeignEventName"
                        val foreignEventRow = hubActivity.rowLayout().apply {
                            tag = tagKey
                            isFocusable = true
                            isClickable = true
                            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            setPadding(hubActivity.dp(12), hubActivity.dp(11), hubActivity.dp(12), hubActivity.dp(11))
                            // Country rows use their own background builder. It yields the same
                            // drawable as createRowBackground for the same flag.
                            background = createCountryRowBackground(hubActivity, false)
                            onFocusChangeListener = FocusBackgroundListener(hubActivity, 18)
                            setOnKeyListener(KeyHandler(5))
                        }
                        foreignEventRow.addView(hubActivity.makeText(cleanVersionForeignEventName, -1, 14f).apply {
                            typeface = Typeface.DEFAULT_BOLD
                        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        // The number shown is the size of the entry's team collection, so a
                        // country with 7 teams shows 7.
                        foreignEventRow.addView(hubActivity.makeText(homeTeamId.size.toString(), hubActivity.mutedColor, 12f).apply {
                            setPadding(0, 0, hubActivity.dp(8), 0)
                        })
                        foreignEventRow.addView(hubActivity.makeText(if (isForeignHeader) "⌃" else "⌄", hubActivity.mutedColor, 15f).apply {
                            typeface = Typeface.DEFAULT_BOLD
                        })
                        val filterKey = favoriteLeagueIds
                        val leaguesSearch = leagueTeamsMap
                        val headerSearchMatch = expandedCountries
                        val isFilteringSearch = toggleHandler
                        val teamEntriesFiltered = cleanVersionForeignEventName
                        val isLeagueTeamIndex = tagKey
                        // The first three arguments are the set that holds open countries, the
                        // country name and the row tag. The listener can use them to change this
                        // row's open state and find the row again after a rebuild.
                        foreignEventRow.setOnClickListener(
                            CountryToggleListener(
                                expandedLeagues,
                                teamEntriesFiltered,
                                isLeagueTeamIndex,
                                generation,
                                followHandler,
                                sportSelector,
                                teamSelector,
                                leagueSelector,
                                hubActivity,
                                unfollowHandler,
                                titleView,
                                emptyView,
                                footerLayout,
                                rosterSelector,
                                searchField,
                                headerView,
                                refreshFlag,
                                lifecycleState,
                                contentLayout,
                                filterKey,
                                leaguesSearch,
                                headerSearchMatch,
                                isFilteringSearch
                            )
                        )
                        linearLayoutH04.addView(foreignEventRow)
                        if (isForeignHeader) {
                            // The country's teams are sorted with SportsComparator(7) into a new
                            // list on every render before buildTeamList draws them.
                            val teamsViewCount = SportsHubActivity.buildTeamList(
                                hubActivity,
                                headerView,
                                titleView,
                                emptyView,
                                footerLayout,
                                sportSelector,
                                leagueSelector,
                                teamSelector,
                                rosterSelector,
                                searchField,
                                refreshFlag,
                                homeTeamId.sortedWith(SportsComparator(7))
                            )
                            linearLayoutH04.addView(teamsViewCount)
                        }
                    }
                    contentLayout.addView(linearLayoutH04)
                }
            } else {
                contentLayout.addView(hubActivity.sectionHeader("SEARCH RESULTS"))
                val resultsList = state.teams
                // When there are no results, a one-character query shows a prompt for at least 2
                // characters. A query such as "ab" with no results shows Searching teams matching
                // "ab"... instead.
                if (resultsList.isEmpty()) {
                    contentLayout.addView(hubActivity.makeText(if (text.length < 2) "Enter at least 2 characters to search..." else """Searching teams matching "$text"...""", hubActivity.mutedColor, 12.5f).also {
                        it.setPadding(hubActivity.dp(4), hubActivity.dp(6), hubActivity.dp(4), hubActivity.dp(10))
                    })
                } else {
                    val linearLayoutH06 = hubActivity.listContainer().apply { visibility = View.VISIBLE }
                    resultsList.forEach { t ->
                        val sportName = t.name
                        // Null and blank parts are dropped before joining. A sport display name of
                        // Rugby and a country of France give "Rugby · France"; if both are blank,
                        // the row has no subtitle view at all.
                        val subtitleText = listOfNotNull(SportsText.sportDisplayName(t.sport), t.country).filterNot { it.isBlank() }.joinToString(" · ")
                        // Despite its name, onFollowClick holds the team's badge key. The same key
                        // is used by the badge frame and by the ActionLambda below.
                        val onFollowClick = hubActivity.teamBadgeKey(t.id, t.name, t.sport, t.badge)
                        val teamMediaView = hubActivity.badgeFrame(false, t.name, 30, onFollowClick).apply {
                            layoutParams = LinearLayout.LayoutParams(hubActivity.dp(30), hubActivity.dp(30)).apply { marginEnd = hubActivity.dp(10) }
                        }
                        val itemRow = SportsHubActivity.buildItemRow(
                            hubActivity,
                            teamMediaView,
                            SportsHubActivity.displayName(sportName),
                            if (!subtitleText.isBlank()) hubActivity.makeText(subtitleText, hubActivity.mutedColor, 11.5f) else null,
                            TeamFollowAction(hubActivity, t, 3),
                            ActionLambda(onFollowClick, t, hubActivity, headerView, titleView, emptyView, refreshFlag, 4),
                            TeamFollowAction(hubActivity, t, 4)
                        )
                        linearLayoutH06.addView(itemRow)
                    }
                    contentLayout.addView(linearLayoutH06)
                }
            }
        } else {
            contentLayout.addView(hubActivity.sectionHeader("COMPETITIONS"))
            val filteredLeagues = state.leagues

            // Only the first 80 competitions are drawn, however many the loader returns.
            val leagueLimit = filteredLeagues.take(80)
            if (leagueLimit.isEmpty()) {
                hubActivity.makeText("No competitions matching your filter.", hubActivity.mutedColor, 12.5f).let { textView5 ->
                    textView5.setPadding(hubActivity.dp(4), hubActivity.dp(6), hubActivity.dp(4), hubActivity.dp(10))
                    contentLayout.addView(textView5)
                }
            } else {
                val linearLayoutH07 = hubActivity.listContainer().apply { visibility = View.VISIBLE }
                leagueLimit.forEach { t ->
                    val leagueCountry = SportsText.sportDisplayName(t.sport)
                    val bitmapLeagueName = hubActivity.badgeFrame(false, t.name, 28, hubActivity.leagueBadgeKey(t.id, t.name, t.badge)).apply {
                        layoutParams = LinearLayout.LayoutParams(hubActivity.dp(28), hubActivity.dp(28)).apply { marginEnd = hubActivity.dp(12) }
                    }
                    val bitmapLeagueCountry = t.name
                    val leaguesCount = if (leagueCountry.isBlank()) null else hubActivity.makeText(leagueCountry, hubActivity.mutedColor, 11.5f)
                    val onFollowClick = LeagueAction(hubActivity, t, 3)
                    val onUnfollowClick = MultiActionLambda(hubActivity, t, headerView, titleView, emptyView, refreshFlag, 7)
                    val onActionClick = LeagueAction(hubActivity, t, 4)
                    linearLayoutH07.addView(SportsHubActivity.buildItemRow(hubActivity, bitmapLeagueName, bitmapLeagueCountry, leaguesCount, onFollowClick, onUnfollowClick, onActionClick))
                }
                contentLayout.addView(linearLayoutH07)
            }
        }
        // Restores focus after the rebuild, for example to a row tagged follow_sport_row_ plus a
        // sport name. If no view carries the tag, the safe call leaves focus unchanged.
        if (focusTag != null) {
            contentLayout.findViewWithTag<View>(focusTag)?.requestFocus()
        }
    }

    companion object {
        /**
         * Gives a 10dp rounded rectangle. With z true it has a dark blue fill and a 2dp
         * accent-colored stroke; with z false it is transparent with no stroke.
         */
        fun createRowBackground(activity: SportsHubActivity, z: Boolean): GradientDrawable {
            return GradientDrawable().apply {
                cornerRadius = activity.dp(10).toFloat()
                setColor(if (z) Color.rgb(28, 42, 66) else Color.TRANSPARENT)
                if (z) {
                    setStroke(activity.dp(2), activity.accentColor)
                }
            }
        }

        /**
         * Builds the same drawable as createRowBackground for the same z and is used for the
         * country rows.
         */
        fun createCountryRowBackground(activity: SportsHubActivity, z: Boolean): GradientDrawable {
            return GradientDrawable().apply {
                cornerRadius = activity.dp(10).toFloat()
                setColor(if (z) Color.rgb(28, 42, 66) else Color.TRANSPARENT)
                if (z) {
                    setStroke(activity.dp(2), activity.accentColor)
                }
            }
        }

        /**
         * Returns true as soon as any saved sport matches by SportsText.sameSport rather than
         * plain string equality; it returns false when nothing is saved.
         */
        fun isSportSaved(activity: SportsHubActivity, sport: String): Boolean {
            return activity.sportsPrefs().savedSports().any { SportsText.sameSport(it, sport) }
        }

        /**
         * Clears the holder before adding, so repeated calls replace the icon instead of stacking
         * a new one. The 18dp icon is centered and tinted with the accent color when the sport is
         * saved, white otherwise.
         */
        fun bindSportBadge(holder: android.widget.FrameLayout, activity: SportsHubActivity, sport: String) {
            holder.removeAllViews()
            holder.addView(
                SportsIcons.createSportImageView(activity, sport, 18, if (isSportSaved(activity, sport)) activity.accentColor else Color.WHITE),
                android.widget.FrameLayout.LayoutParams(activity.dp(18), activity.dp(18), Gravity.CENTER)
            )
        }
    }
}
