/*
 * Builds a click action for a sports event that runs in one of two modes, chosen by which
 * constructor built it. Mode 0 starts the video screen, passing displayMode as the video id along
 * with the event title. Mode 1 opens a date picker preset to the event's end date and hands the
 * picked date to a MatchEndDateListener.
 */
package app.sports.hub

import android.app.DatePickerDialog
import android.content.Intent
import java.util.Calendar
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.sports.SportsVideoActivity

internal class EventClickAction private constructor(
    private val mode: Int,
    private val activity: SportsHubActivity,
    private val displayMode: String,
    private val event: SportsEvent,
) : Function0<Unit> {

  // Opens the event's video
  constructor(activity: SportsHubActivity, displayMode: String, event: SportsEvent) :
      this(0, activity, displayMode, event)

  // Shows a date picker starting at the event's end date
  constructor(activity: SportsHubActivity, event: SportsEvent, displayMode: String) :
      this(1, activity, displayMode, event)

  override fun invoke(): Unit {
    when (mode) {
      0 -> {
        activity.startActivity(
            Intent(activity, SportsVideoActivity::class.java)
                .putExtra(SportsVideoActivity.EXTRA_VIDEO_ID, displayMode)
                .putExtra(SportsVideoActivity.EXTRA_TITLE, event.title))
      }
      else -> {
        var calendar: Calendar = Calendar.getInstance(activity.getPreferences().timeZone)
        // When the event has no end date, displayMode is parsed instead, using the activity's
        // preferred time zone.
        calendar.setTime(
            SportsText.safeParseDay(
                event.endDate ?: displayMode, activity.getPreferences().timeZone))
        val listener: DatePickerDialog.OnDateSetListener =
            MatchEndDateListener(activity, displayMode, event)
        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, which is the
        // form DatePickerDialog expects.
        val year: Int = calendar[1]
        val month: Int = calendar[2]
        val day: Int = calendar[5]
        DatePickerDialog(activity, listener, year, month, day).show()
      }
    }
  }
}
