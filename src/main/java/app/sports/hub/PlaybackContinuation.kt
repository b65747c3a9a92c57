/*
 * Holds a SportsHubActivity and an action code, and when invoked runs the branch for that code.
 * Branches 0, 1, 7, 9 and 10 build or read something and return it: a SportsAlerts or
 * SportsPreferences instance, a ChannelMenu, a SharedPreferences file, or a focus flag. The other
 * branches change the activity's tab, mode, selection and layout fields and then ask it to redraw.
 * Most of them follow the same order: set fields first, then call refreshViews, then either
 * loadFeed(false) to fetch again or refreshList to redraw from data already held. The largest
 * branch builds the sports picker popup row by row from the activity's events and preferences.
 */
package app.sports.hub

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.cast.ClickDispatcher
import app.epg2.ChannelMenu
import app.playlist.HomeViewModel
import app.ui.LayoutFactory
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.sports.SportsAlerts
import tv.mitalin.iptv.data.sports.SportsPreferences
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * One of the sports hub's deferred actions, chosen by [actionId].
 * Returns the action's result, or [Unit] for actions that only update the screen.
 */
class PlaybackContinuation(
    val activity: SportsHubActivity,
    val actionId: Int,
) : Lambda<Any?>(0),
    () -> Any? {
        /**
         * Dispatches on actionId with no range check. Codes 0–28 have their own branches, and
         * every other value, negative ones included, takes the else branch. Branches 0, 1, 7, 9
         * and 10 return a value; all others return Unit after changing the activity.
         */
        override fun invoke(): Any? {
            val actionId = actionId
            val activity = activity
            when (actionId) {
                0 -> {
                    // Builds a new SportsAlerts for the activity on every call; nothing is cached
                    // here.
                    return SportsAlerts(activity)
                }

                1 -> {
                    // A ViewModelProvider scoped to the activity returns the same HomeViewModel
                    // instance for the activity's lifetime, so the menu shares that view model's
                    // state.
                    val viewModel =
                        ViewModelProvider(activity).get(HomeViewModel::class.java)
                    return ChannelMenu(
                        activity,
                        viewModel,
                        { ConstantResultLambda.INSTANCE1() },
                        { SportsFunctionMapper.channelStatusMapper(it) },
                    )
                }

                2 -> {
                    // On the Games tab this raises filterIndex by 12, capped at 256 (250 becomes
                    // 262, then 256), and clears lastEventKey2 before redrawing from data already
                    // loaded. On any other tab it widens scheduleDays by 14 and fetches the feed
                    // again.
                    if (activity.currentTab == "Games") {
                        val i = activity.filterIndex + 12
                        activity.filterIndex = if (i > 256) 256 else i
                        activity.lastEventKey2 = ""
                        activity.refreshList()
                    } else {
                        activity.scheduleDays += 14
                        activity.loadFeed(false)
                    }
                    return Unit
                }

                3 -> {
                    activity.list.scrollToPosition(0)
                    return Unit
                }

                4 -> {
                    activity.recreate()
                    return Unit
                }

                5 -> {
                    // The Boolean returned by checkAvailable() is dropped here, while branches 11
                    // and 22 use it as a gate.
                    activity.checkAvailable()
                    return Unit
                }

                6 -> {
                    // Views are refreshed before the feed reload, the same order the other
                    // state-changing branches use.
                    activity.refreshViews()
                    activity.loadFeed(false)
                    return Unit
                }

                7 -> {
                    // Returns the private SharedPreferences file named sports_guide_discovery.
                    // Android returns the same instance for the same name within the process.
                    return activity.getSharedPreferences("sports_guide_discovery", Context.MODE_PRIVATE)
                }

                8 -> {
                    activity.focusSportsRail("header")
                    return Unit
                }

                9 -> {
                    // Returns a Boolean that is true when focusMode is off.
                    return !activity.focusMode
                }

                10 -> {
                    return SportsPreferences(activity)
                }

                11 -> {
                    // Toggles between the My Teams and Games tabs. Leaving My Teams cancels any
                    // running refreshJob and clears selectedTeam2. Entering My Teams happens only
                    // when checkAvailable() returns true; otherwise nothing changes. Both ways
                    // reset the team and league selection, set two cards per row and store 0 under
                    // key 2 in dayCache before redrawing and reloading.
                    val equals = "My Teams" == activity.currentTab
                    val dayCache = activity.dayCache
                    if (equals) {
                        val refreshJob2 = activity.refreshJob
                        if (refreshJob2 != null) {
                            refreshJob2.cancel(null)
                        }
                        activity.selectedTeam2 = null
                        activity.currentTab = "Games"
                        // Games mode follows gamesFilter: exactly "Live" gives "Live scores", and
                        // any other value, null included, gives "Fixtures".
                        activity.mode = if ("Live" == activity.gamesFilter) "Live scores" else "Fixtures"
                        activity.allUpcoming = false
                        activity.selectedTeam = null
                        activity.selectedLeague = null
                        activity.cardsPerRow = 2
                        dayCache.put(2, 0)
                        activity.refreshViews()
                        activity.loadFeed(false)
                    } else if (activity.checkAvailable()) {
                        // cancelPendingWork() runs before any field changes, just as the other
                        // path cancels refreshJob first.
                        activity.cancelPendingWork()
                        activity.currentTab = "My Teams"
                        activity.mode = "My teams"
                        activity.allUpcoming = false
                        activity.selectedTeam = null
                        activity.selectedLeague = null
                        activity.cardsPerRow = 2
                        dayCache.put(2, 0)
                        activity.refreshViews()
                        activity.loadFeed(false)
                    }
                    return Unit
                }

                12 -> {
                    val preferences2 = activity.getPreferences()
                    // Flips hideScores, then notifies the main adapter and every rail adapter so
                    // all bound cards rebind with the new setting. It then redraws from current
                    // data without refetching.
                    preferences2.hideScores = !preferences2.hideScores
                    activity.adapter.notifyDataSetChanged()
                    for (rail in activity.adapters.values) {
                        rail.notifyDataSetChanged()
                    }
                    activity.refreshViews()
                    activity.refreshList()
                    return Unit
                }

                13 -> {
                    if ("My Teams" == activity.currentTab) {
                        // Passes true only on the My Teams tab; any other tab gets false.
                        activity.buildSearchPane(true)
                    } else {
                        activity.buildSearchPane(false)
                    }
                    return Unit
                }

                14 -> {
                    activity.buildSettingsPanel()
                    return Unit
                }

                15 -> {
                    activity.openMatchDayPicker()
                    return Unit
                }

                16 -> {
                    activity.selectedTeam = null
                    activity.refreshViews()
                    activity.loadFeed(false)
                    return Unit
                }

                17 -> {
                    // Clearing the text filter only needs a redraw of data already held, so
                    // refreshList is used instead of loadFeed.
                    activity.filterText = ""
                    activity.refreshViews()
                    activity.refreshList()
                    return Unit
                }

                18 -> {
                    // z must be read before the lines below overwrite selectedSport and
                    // currentTab. Read after them, it would always be true and the reload below
                    // would never run.
                    val z = activity.selectedSport == null && "Games" == activity.currentTab
                    activity.selectedSport = null
                    // Branches 18 and 19 differ only here and in the value stored under dayCache
                    // key 1: branch 18 sets homeForYou true and stores 0, while branch 19 sets it
                    // false and stores 1.
                    activity.homeForYou = true
                    activity.currentTab = "Games"
                    activity.mode = if ("Live" == activity.gamesFilter) "Live scores" else "Fixtures"
                    activity.selectedLeague = null
                    activity.selectedTeam = null
                    activity.sportsBackdrop.setImageUrl(null)
                    activity.dayCache.put(1, 0)
                    activity.cardsPerRow = 1
                    activity.refreshViews()
                    // Already on the unfiltered games tab: only the list needs redrawing.
                    if (!z) {
                        activity.startLiveScores()
                        activity.loadFeed(false)
                    } else {
                        activity.refreshList()
                    }
                    return Unit
                }

                19 -> {
                    // Same flow as branch 18, with homeForYou false and 1 stored under dayCache
                    // key 1. z2 is likewise read before the fields are reset.
                    val z2 = activity.selectedSport == null && "Games" == activity.currentTab
                    activity.selectedSport = null
                    activity.homeForYou = false
                    activity.currentTab = "Games"
                    activity.mode = if ("Live" == activity.gamesFilter) "Live scores" else "Fixtures"
                    activity.selectedLeague = null
                    activity.selectedTeam = null
                    activity.sportsBackdrop.setImageUrl(null)
                    activity.dayCache.put(1, 1)
                    activity.cardsPerRow = 1
                    activity.refreshViews()
                    if (!z2) {
                        activity.startLiveScores()
                        activity.loadFeed(false)
                    } else {
                        activity.refreshList()
                    }
                    return Unit
                }

                20 -> {
                    val activity2 = activity
                    // Builds the sports picker inside createColumn: a title, a settings row, a row
                    // summarising the top bar sport icons, then one selectable row per visible
                    // sport, led by an All sports row. The column is shown as a popup at the end.
                    val createColumn = activity2.createColumn()
                    val textView = activity2.createTextView("All sports", -1, 22.0f)
                    textView.setTypeface(Typeface.DEFAULT_BOLD)
                    textView.setPadding(0, 0, 0, activity2.dpToPx(12))
                    createColumn.addView(textView)

                    val parent =
                        SportsHubActivity.buildDrawerRow(
                            activity2,
                            "Choose sports and leagues",
                            "",
                            "\u2699",
                            activity2.accentColor,
                            null,
                            HubSettingsLambda(activity2, 10),
                            40,
                        )
                    val layoutParams =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    layoutParams.bottomMargin = activity2.dpToPx(4)
                    createColumn.addView(parent, layoutParams)

                    val buildQuickBarSports = activity2.buildQuickBarSports()
                    // Pinned sport names are joined with a middle dot, e.g. [Football, Tennis]
                    // gives "Football · Tennis". An empty list joins to an empty string, which
                    // isBlank() catches and replaces with the placeholder.
                    var str = buildQuickBarSports.joinToString(" \u00b7 ")
                    if (str.isBlank()) str = "None pinned \u00b7 choose up to 3"
                    val mutedTextColor = activity2.mutedTextColor
                    val textView2 = activity2.createTextView(str, mutedTextColor, 11.5f)
                    textView2.setMaxLines(1)
                    textView2.setEllipsize(TextUtils.TruncateAt.END)

                    val createRowLayout = activity2.createRowLayout()
                    createRowLayout.setFocusable(true)
                    createRowLayout.setClickable(true)
                    // The row itself takes focus and clicks, never its text children.
                    createRowLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
                    // A StateListDrawable uses the first state set that matches, and an empty set
                    // matches every state. The focused drawable therefore has to be added before
                    // the default one, or it would never show.
                    val stateListDrawable = StateListDrawable()
                    stateListDrawable.addState(
                        intArrayOf(android.R.attr.state_focused),
                        SportsHubActivity.buildFocusBackground(activity2, true),
                    )
                    stateListDrawable.addState(
                        intArrayOf(),
                        SportsHubActivity.buildFocusBackground(activity2, false),
                    )
                    createRowLayout.setBackground(stateListDrawable)
                    createRowLayout.setPadding(
                        activity2.dpToPx(12),
                        activity2.dpToPx(10),
                        activity2.dpToPx(12),
                        activity2.dpToPx(10),
                    )

                    val gridIcon: ImageView =
                        SportsIcons.createSportImageView(
                            activity2,
                            "grid",
                            18,
                            activity2.accentColor,
                        )
                    val layoutParams2 =
                        LinearLayout.LayoutParams(activity2.dpToPx(20), activity2.dpToPx(20))
                    layoutParams2.setMarginEnd(activity2.dpToPx(12))
                    layoutParams2.gravity = Gravity.CENTER_VERTICAL
                    createRowLayout.addView(gridIcon, layoutParams2)

                    val createColumn2 = activity2.createColumn()
                    val tv3 =
                        activity2.createTextView(
                            "Top bar sport icons",
                            activity2.accentColor,
                            14.5f,
                        )
                    tv3.setTypeface(Typeface.DEFAULT_BOLD)
                    tv3.setMaxLines(1)
                    tv3.setEllipsize(TextUtils.TruncateAt.END)
                    createColumn2.addView(tv3)
                    createColumn2.addView(textView2)

                    LayoutFactory.arrangeRow(0, -2, 1.0f, createRowLayout, createColumn2)
                    val chevron = activity2.createTextView("\u203a", mutedTextColor, 18.0f)
                    chevron.setTypeface(Typeface.DEFAULT_BOLD)
                    chevron.setPadding(activity2.dpToPx(8), 0, 0, 0)
                    createRowLayout.addView(chevron)
                    // The click handler is handed textView2, the subtitle listing the pinned
                    // sports.
                    createRowLayout.setOnClickListener(
                        app.search.ClickDispatcher(activity2, 19, textView2),
                    )

                    val layoutParams3 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    layoutParams3.bottomMargin = activity2.dpToPx(8)
                    createColumn.addView(createRowLayout, layoutParams3)

                    val events = activity2.events
                    // Events are counted per display name, so raw sport names that map to the same
                    // display name share one count. Each row looks up its count by the display
                    // name of its own sport, e.g. three such events give 3.
                    val counts =
                        events.groupingBy { event -> SportsText.sportDisplayName(event.sport) }
                            .eachCount()
                    val sportNames = activity2.getSportNames()
                    // Sports the user has hidden are left out of the picker.
                    val shownSports = ArrayList<String>()
                    sports@ for (element in sportNames) {
                        // hiddenSports() is fetched again for each sport. The labelled continue
                        // skips a sport as soon as any hidden entry matches it by
                        // SportsText.sameSport rather than by plain equality.
                        val hiddenSports = activity2.getPreferences().hiddenSports()
                        for (hidden in hiddenSports) {
                            if (SportsText.sameSport(hidden, element)) {
                                continue@sports
                            }
                        }
                        shownSports.add(element)
                    }
                    // A null entry stands for the "All sports" row.
                    val arrayList = listOf<String?>(null) + shownSports

                    // Created empty before the rows so every row's ClickDispatcher can hold the
                    // same reference. It stays empty until showOptionsPopup returns after the
                    // loop.
                    val objectRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
                    val iterator6 = arrayList.iterator()
                    while (iterator6.hasNext()) {
                        val value = iterator6.next()
                        val booleanValue: Boolean
                        val intValue: Int
                        // The All sports row is marked selected only when no sport is chosen and
                        // homeForYou is off; a sport row is marked when sameSport matches
                        // selectedSport. The All sports row counts every event, while a sport row
                        // shows only its display-name count, or 0 if there is none.
                        if (value == null) {
                            booleanValue =
                                activity2.selectedSport == null &&
                                    !activity2.homeForYou
                        } else {
                            booleanValue =
                                SportsText.sameSport(
                                    activity2.selectedSport,
                                    value,
                                )
                        }
                        if (value == null) {
                            intValue = activity2.events.size
                        } else {
                            intValue = counts[SportsText.sportDisplayName(value)] ?: 0
                        }
                        val row2 = activity2.createRowLayout()
                        row2.setFocusable(true)
                        row2.setClickable(true)
                        row2.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
                        row2.setPadding(
                            activity2.dpToPx(10),
                            activity2.dpToPx(8),
                            activity2.dpToPx(10),
                            activity2.dpToPx(8),
                        )
                        val background = StateListDrawable()
                        background.addState(
                            intArrayOf(android.R.attr.state_focused),
                            SportsHubActivity.buildSelectableCardBackground(activity2, true),
                        )
                        background.addState(
                            intArrayOf(),
                            SportsHubActivity.buildSelectableCardBackground(activity2, false),
                        )
                        row2.setBackground(background)

                        val frameLayout = FrameLayout(activity2)
                        val roundedBackground =
                            LayoutFactory.createRoundedBackground(
                                1,
                            )
                        roundedBackground.setColor(Color.rgb(24, 34, 52))
                        frameLayout.setBackground(roundedBackground)
                        val imageView =
                            SportsIcons.createSportImageView(
                                activity2,
                                value ?: "grid",
                                20,
                                if (booleanValue) activity2.accentColor else -1,
                            )
                        frameLayout.addView(
                            imageView,
                            FrameLayout.LayoutParams(
                                activity2.dpToPx(20),
                                activity2.dpToPx(20),
                                17,
                            ),
                        )

                        val layoutParams4 =
                            LinearLayout.LayoutParams(activity2.dpToPx(34), activity2.dpToPx(34))
                        layoutParams4.setMarginEnd(activity2.dpToPx(12))
                        row2.addView(frameLayout, layoutParams4)

                        val tv4 = activity2.createTextView(value ?: "All sports", -1, 15.0f)
                        tv4.setTypeface(Typeface.DEFAULT_BOLD)
                        row2.addView(tv4, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))

                        // The count label is added only for a positive count, e.g. 3 shows "3
                        // today"; a sport with no events gets no label.
                        if (intValue > 0) {
                            val countTv =
                                activity2.createTextView(
                                    "" + intValue + " today",
                                    mutedTextColor,
                                    12.5f,
                                )
                            countTv.setPadding(0, 0, activity2.dpToPx(12), 0)
                            row2.addView(countTv)
                        }
                        // A filled circle marks the selected row and a hollow one the others; only
                        // the selected row's marker uses the accent colour.
                        row2.addView(
                            activity2.createTextView(
                                if (booleanValue) "\u25c9" else "\u25cb",
                                if (booleanValue) activity2.accentColor else Color.rgb(71, 85, 105),
                                16.0f,
                            ),
                        )
                        // Each row's handler gets its own sport name (null for All sports) plus
                        // the shared popup reference.
                        row2.setOnClickListener(ClickDispatcher(activity2, value, objectRef, 28))

                        val layoutParams5 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        layoutParams5.bottomMargin = activity2.dpToPx(2)
                        createColumn.addView(row2, layoutParams5)
                    }

                    // The rows' click handlers read the popup through this reference once it is shown.
                    objectRef.element =
                        SportsHubActivity.showOptionsPopup(
                            activity2,
                            createColumn,
                            null,
                            6,
                        )
                    return Unit
                }

                21 -> {
                    // Returns to the Games tab with no team or league selection and reloads.
                    // Unlike branch 11, it does not cancel refreshJob or touch selectedTeam2,
                    // dayCache or cardsPerRow.
                    activity.currentTab = "Games"
                    activity.mode = if ("Live" == activity.gamesFilter) "Live scores" else "Fixtures"
                    activity.allUpcoming = false
                    activity.selectedTeam = null
                    activity.selectedLeague = null
                    activity.refreshViews()
                    activity.loadFeed(false)
                    return Unit
                }

                22 -> {
                    // Same tab toggle as branch 11, except that it leaves dayCache and cardsPerRow
                    // unchanged and also clears selectedSport when entering My Teams.
                    val equals2 = "My Teams" == activity.currentTab
                    if (equals2) {
                        val refreshJob3 = activity.refreshJob
                        if (refreshJob3 != null) {
                            refreshJob3.cancel(null)
                        }
                        activity.selectedTeam2 = null
                        activity.currentTab = "Games"
                        activity.mode = if ("Live" == activity.gamesFilter) "Live scores" else "Fixtures"
                        activity.allUpcoming = false
                        activity.selectedTeam = null
                        activity.selectedLeague = null
                        activity.refreshViews()
                        activity.loadFeed(false)
                    } else if (activity.checkAvailable()) {
                        activity.cancelPendingWork()
                        activity.currentTab = "My Teams"
                        activity.selectedSport = null
                        activity.mode = "My teams"
                        activity.allUpcoming = false
                        activity.selectedTeam = null
                        activity.selectedLeague = null
                        activity.refreshViews()
                        activity.loadFeed(false)
                    }
                    return Unit
                }

                23 -> {
                    // Same steps as branch 12.
                    val preferences3 = activity.getPreferences()
                    preferences3.hideScores = !preferences3.hideScores
                    activity.adapter.notifyDataSetChanged()
                    for (rail in activity.adapters.values) {
                        rail.notifyDataSetChanged()
                    }
                    activity.refreshViews()
                    activity.refreshList()
                    return Unit
                }

                24 -> {
                    // Same steps as branch 13.
                    if ("My Teams" == activity.currentTab) {
                        activity.buildSearchPane(true)
                    } else {
                        activity.buildSearchPane(false)
                    }
                    return Unit
                }

                25 -> {
                    // Same steps as branch 14.
                    activity.buildSettingsPanel()
                    return Unit
                }

                26 -> {
                    activity.showFollowDialog("Teams")
                    return Unit
                }

                27 -> {
                    // Applies the access change first, then fetches the feed again.
                    activity.refreshOnAccessChange()
                    activity.loadFeed(false)
                    return Unit
                }

                28 -> {
                    // Codes and labels are parallel lists: the label at each position describes
                    // the code at the same position. Both must change together and keep the same
                    // length and order.
                    val listOf4 =
                        listOf(
                            "4K_FIRST",
                            "FHD_FIRST",
                            "HD_FIRST",
                            "SD_FIRST",
                        )
                    val listOf5 =
                        listOf(
                            "4K \u2192 FHD \u2192 HD \u2192 SD (Default)",
                            "FHD \u2192 HD \u2192 4K \u2192 SD",
                            "HD \u2192 FHD \u2192 4K \u2192 SD",
                            "SD \u2192 HD \u2192 FHD \u2192 4K",
                        )
                    val settingsSaveCallback =
                        SettingsSaveCallback(activity, listOf4, 0)
                    activity.addFilteredSection("Channel quality priority", listOf5, settingsSaveCallback)
                    return Unit
                }

                else -> {
                    // Reached by every actionId not matched above. Labels are built from the same
                    // list in the same order, e.g. 15 gives "15 minutes before start", so each
                    // label lines up with its minute value.
                    val listOf6 = listOf(0, 5, 15, 30, 60)
                    val arrayList2 = ArrayList<String>(listOf6.size)
                    val iterator8 = listOf6.iterator()
                    while (iterator8.hasNext()) {
                        arrayList2.add(
                            "" +
                                iterator8.next() +
                                " minutes before start",
                        )
                    }
                    val settingsSaveCallback2 = SettingsSaveCallback(activity, listOf6, 1)
                    activity.addFilteredSection("Reminder lead time", arrayList2, settingsSaveCallback2)
                    return Unit
                }
            }
        }
    }
