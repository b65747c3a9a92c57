/*
 * Checks a date picked as a match's end day and stores it for the event in the profile's
 * preferences, then closes dialogs and refreshes the list.
 */
package app.sports.hub

import android.app.DatePickerDialog
import android.widget.DatePicker
import java.util.Locale
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class MatchEndDateListener(
    private val activity: SportsHubActivity,
    private val startDay: String,
    private val event: SportsEvent
) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        // month is zero-based, hence the +1, and zero padding makes plain string comparison follow
        // date order.
        val selectedDay = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)
        // Accepts the start day through the start plus 13 days, inclusive, which is 14 days in
        // all.
        if (selectedDay < startDay || selectedDay > SportsText.addDays(startDay, 13)) {
            activity.showToast("Choose an end date within 14 days of the start.")
            return
        }

        activity.getPreferences().setMatchEnd(event.key, selectedDay)
        activity.dismissDialogs()
        activity.refreshList()
        activity.showToast("Match dates saved for this profile.")
    }
}
