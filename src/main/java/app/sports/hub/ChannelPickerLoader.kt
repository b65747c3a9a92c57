/*
 * Loads the channel list off the main thread, then fills a dialog's list layout with rows that
 * start watching the given event on the tapped channel. load fetches the channels once, attaches a
 * text watcher that rebuilds the rows on every edit, then fills the rows once straight away.
 * populateChannels clears and rebuilds the layout on each call, and every rebuild reuses the same
 * loaded list, so typing never refetches.
 */
package app.sports.hub

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal object ChannelPickerLoader {
    fun populateChannels(
        layout: LinearLayout,
        allChannels: List<Channel>,
        activity: SportsHubActivity,
        event: SportsEvent,
        dialog: KeyFilterDialog,
        filter: String
    ) {
        // Clearing first keeps each rebuild from stacking rows on top of earlier ones.
        layout.removeAllViews()
        // A blank filter shows the first 60 channels. Any other filter matches name or source
        // label without regard to case and keeps at most 80.
        val shown = if (filter.isBlank()) allChannels.take(60)
        else allChannels.filter {
            it.name.contains(
                filter,
                ignoreCase = true
            ) || it.sourceLabel.contains(filter, ignoreCase = true)
        }.take(80)
        shown.forEach { channel ->
            layout.addView(
                SportsHubActivity.buildDrawerRow(
                    activity,
                    channel.name,
                    channel.sourceLabel,
                    "📺",
                    0,
                    null,
                    onClick = { activity.watchEvent(event, channel) { dialog.dismiss() } },
                )
            )
        }
    }

    suspend fun load(
        dialog: KeyFilterDialog,
        searchInput: EditText,
        activity: SportsHubActivity,
        layout: LinearLayout,
        event: SportsEvent
    ) {
        val allChannels =
            withContext(Dispatchers.IO) { activity.loadMultiviewChannels() }
        // Stops if the dialog closed during the load, so no watcher or rows are attached to a
        // dismissed dialog.
        if (!dialog.isShowing) return
        // Re-filter the channel list whenever the search text changes
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                populateChannels(layout, allChannels, activity, event, dialog, s?.toString().orEmpty())
            }
        })
        // Fills the list once with the current text, because the watcher only fires on later text changes.
        populateChannels(layout, allChannels, activity, event, dialog, searchInput.text?.toString().orEmpty())
    }
}
