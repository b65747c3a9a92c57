/*
 * Wraps several bound function references in one callable type, choosing the behaviour by caseId.
 * FunctionReferenceImpl keeps the bound receiver, and invoke casts it to the type its case
 * expects, so a reference must be built with a receiver that matches its caseId or the cast
 * throws. Cases 0, 1, 4 and 5 return a ChannelMenu's allowed IDs, 2 and 3 the overlay's unlocked
 * categories, 6 and 7 a TvHomeActivity's unlocked categories, and 8 and 9 perform a back press.
 * Every other caseId opens the sports popup, which lists today's fixtures from the stored guide.
 */
package app.epg2

import app.sports.hub.SportsActionHandler
import app.sports.hub.FixtureGuideLoader
import androidx.activity.OnBackPressedDispatcher
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import java.util.Calendar
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.launch

/**
 * The first six parameters are passed unchanged to FunctionReferenceImpl; only caseId is kept by
 * this class.
 */
internal class GuideFunction(
    arity: Int,
    owner: Any?,
    javaClass: Class<*>,
    name: String,
    descriptor: String,
    flags: Int,
    private val caseId: Int,
) : FunctionReferenceImpl(arity, owner, javaClass, name, descriptor, flags), () -> Any? {
    /**
     * Any caseId outside 0 to 9, including negative values, falls into the sports popup branch.
     */
    override fun invoke(): Any? = when (caseId) {
            	0 -> (receiver as ChannelMenu).getAllowedIds()
            	1 -> (receiver  as ChannelMenu).getAllowedIds()
            	2 -> (receiver as FullscreenGuideOverlay).unlockedCategories()
            	3 -> (receiver as FullscreenGuideOverlay).unlockedCategories()
            	4 -> (receiver as ChannelMenu).getAllowedIds()
            	5 -> (receiver  as ChannelMenu).getAllowedIds()
            	6 -> TvHomeActivity.getUnlockedCategories(receiver as TvHomeActivity)
            	7 -> TvHomeActivity.getUnlockedCategories(receiver as  TvHomeActivity)
            	8 -> {
                (receiver  as OnBackPressedDispatcher).onBackPressed()
                Unit
            }
            	9 -> {
                (receiver  as OnBackPressedDispatcher).onBackPressed()
                Unit
            }
            	else -> {
                val activity = receiver as SportsHubActivity
                // When either check fails, nothing is shown and the call just returns Unit.
                if (activity.isSportsHubEnabled() && activity.checkAvailable()) {
                    val sportsBody = activity.createColumn().apply {
                        addView(
                            activity.buildSectionHeader("Today on your channels")
                        )
                    }
                    val renderBody = activity.createColumn()
                    // renderBody is a column nested below the header; it holds the placeholder
                    // text and is passed to FixtureGuideLoader together with the dialog.
                    sportsBody.addView(renderBody)
                    renderBody.addView(
                        activity.createTextView(
                            "Checking your stored guide…",
                            activity.mutedTextColor,
                            13f
                        )
                    )
                    val quickSportsDialog = SportsHubActivity.showOptionsPopup(activity, sportsBody, null, 6)
                    val timeZone = activity.getPreferences().timeZone
                    // dayStart is the current time in seconds, not the start of the calendar day.
                    val dayStart = System.currentTimeMillis() / 1000
                    // Example: at 22:30 local time the next midnight is 5,400 s away, below the
                    // 86,400 cap, so dayEnd equals dayStart plus 5,400.
                    val cal = Calendar.getInstance(timeZone).apply {
                        add(Calendar.DAY_OF_YEAR, 1)
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // Window ends at the next local midnight, at most 24 hours from now
                    val dayEnd = minOf(cal.timeInMillis / 1000, dayStart + 86_400)
                    val hiddenSports = activity.getPreferences().hiddenSports()
                    val hiddenLeagueIds = activity.getPreferences().hiddenLeagueIds()
                    val selectedSport = activity.selectedSport
                    val sportsFilter = activity.buildSportsFilter()
                    val events = activity.events
                    // The loader runs in the activity's lifecycle scope, and the seconds bounds
                    // are converted back to milliseconds for it.
                    val renderJob = activity.lifecycleScope.launch {
                        FixtureGuideLoader.load(
                            quickSportsDialog,
                            renderBody,
                            activity,
                            dayStart * 1000,
                            dayEnd * 1000,
                            events,
                            hiddenSports,
                            hiddenLeagueIds,
                            selectedSport ?: "all",
                            sportsFilter
                        )
                    }
                    activity.expandedIds.add(quickSportsDialog)
                    // The handler receives renderJob and the dialog, so it can act on the running
                    // load once the dialog is shown.
                    quickSportsDialog.shownCallback = SportsActionHandler(renderJob, activity, quickSportsDialog)
                }
                Unit
            }
        }
}
