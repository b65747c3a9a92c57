/*
 * Fetches the channel list of one registered EPG source for the organiser screen and feeds it into
 * the shared channel search. The result is kept only while the caller's request number still
 * matches the shared counter.
 */
package app.organiser

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/**
 * Loads the guide channels of the picked EPG source. The result is only applied while
 * no newer load request has been made.
 */
internal suspend fun loadGuideChannels(
    activity: ChannelOrganiserActivity,
    epgSources: List<RegisteredEpgSource>,
    epgPickerIndex: Int,
    organiser: PlaylistOverrides,
    epgLoadRequest: Int,
    epgLoadRequestValue: Ref.IntRef,
    guideChannels: Ref.ObjectRef<List<*>>,
    trailingStatus: TextView,
    groupRows: Ref.ObjectRef<*>,
    searchBox: EditText,
    selectedIds: Ref.ObjectRef<*>,
    listView: ListView,
) {
    try {
        val loader = activity.epgLoaderLazy.value
        val source = epgSources[epgPickerIndex]
        // The user agent comes from the settings saved for this playlist's id.
        val userAgent = PlaylistSettingsStore(activity).getSettings(organiser.snapshot.playlist.id).userAgent
        val channels = loader.loadFromSource(source, userAgent)
        // If the counter no longer equals this call's number, for example 2 against 3, the loaded
        // channels are dropped and the search is not rerun.
        if (epgLoadRequest == epgLoadRequestValue.element) {
            guideChannels.element = channels
            ChannelOrganiserActivity.runChannelSearch(groupRows, searchBox, guideChannels, activity, selectedIds, listView, trailingStatus)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, instead of being reported as a
        // read failure by the general handler below.
        throw e
    } catch (e: Exception) {
        trailingStatus.text = "Couldn't read guide channels. Refresh this source " + "in EPG settings and retry."
    }
}
