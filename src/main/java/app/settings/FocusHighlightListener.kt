/*
 * One focus listener serves two screens, and the constructor used picks which. The text form swaps
 * a text view's background and text color. The sports form restyles an event row and, on gaining
 * focus, pushes the event into the sports hub's selection, channel check and optional standings
 * refresh. Both forms share untyped fields whose meaning depends on kind, and onFocusChange casts
 * them back accordingly.
 */
package app.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import app.sports.hub.SportsEventViewHolder
import app.ui.AppearanceHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FocusHighlightListener : View.OnFocusChangeListener {
    /**
     * 0 marks the text view form and 1 the sports event form. This value decides how the shared
     * fields below are cast.
     */
    private val kind: Int
    /**
     * Holds accentWhenUnfocused in the text form and updateLeague in the sports form.
     */
    private val enabled: Boolean
    private val target: Any?
    private val activityOrDrawable: Any?
    private val eventOrDrawable: Any?
    private val context: Any?

    constructor(
        textView: TextView,
        focusedBackground: GradientDrawable,
        normalBackground: GradientDrawable,
        accentWhenUnfocused: Boolean,
        themeContext: Context
    ) {
        kind = 0
        enabled = accentWhenUnfocused
        target = textView
        activityOrDrawable = focusedBackground
        eventOrDrawable = normalBackground
        context = themeContext
    }

    constructor(
        holder: SportsEventViewHolder,
        hubActivity: SportsHubActivity,
        event: SportsEvent,
        occurrenceDay: String,
        updateLeague: Boolean
    ) {
        kind = 1
        enabled = updateLeague
        target = holder
        activityOrDrawable = hubActivity
        eventOrDrawable = event
        context = occurrenceDay
    }

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                // Styles the stored text view rather than the callback's view, which this local
                // name shadows.
                val view = target as TextView
                val focusedBackground = activityOrDrawable as GradientDrawable
                val normalBackground = eventOrDrawable as GradientDrawable
                val themeContext = context as Context
                view.background = if (hasFocus) focusedBackground else normalBackground
                // Text is white while focused, and also when unfocused if accent is off. Only an
                // unfocused view with accent on takes the theme accent, with a fixed fallback
                // color.
                view.setTextColor(
                    if (hasFocus || !enabled) {
                        Color.WHITE
                    } else {
                        AppearanceHelper.resolveColorWithFallback(themeContext, R.attr.appAccent, Color.parseColor("#00E5FF"))
                    }
                )
            }

            else -> {
                val holder = target as SportsEventViewHolder
                val hubActivity = activityOrDrawable as SportsHubActivity
                val event = eventOrDrawable as SportsEvent
                val occurrenceDay = context as String
                holder.layout.background = SportsHubActivity.buildBorderedBackground(hubActivity, hubActivity.surfaceColor, hasFocus, 14, 8)
                if (hasFocus) {
                    // Joins event key and day, so key k and day d give "k:d".
                    hubActivity.activeFilter = "${event.key}:$occurrenceDay"
                    hubActivity.onEventSelected(event)
                    hubActivity.checkChannelStatus(event, occurrenceDay)
                    // Standings refresh only if the listener was built with updateLeague true and
                    // the event has a non-blank league id.
                    if (enabled && !event.leagueId.isBlank()) {
                        hubActivity.refreshStandings(SportsLeague(event.leagueId, event.league, event.sport))
                    }
                }
            }
        }
    }

}
