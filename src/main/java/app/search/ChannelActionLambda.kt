/*
 * Runs one of nine channel actions, chosen by actionId, when invoked as a no-argument function on
 * the SearchActivity and Channel it was built with. The play, open and return cases hand the
 * channel to the activity. The info and rename cases build views and show them through
 * ChannelDialogs, and the external-player case fires a VIEW intent. The favourite case runs on the
 * activity's lifecycleScope, and any other id opens the add-to-group dialog. Every case ends by
 * returning Unit.
 */
package app.search

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.remote.SettingsActionHandler
import app.settings.ChannelDialogs
import app.settings.SettingsViewFactory
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * actionId selects the branch in invoke; any id outside 0 to 7, negative ones included, falls to
 * the add-to-group dialog.
 */
class ChannelActionLambda(
    val activity: SearchActivity,
    val channel: Channel,
    val actionId: Int
) : Lambda<Any>(0), () -> Any {

    override fun invoke(): Any {
        val activity = this.activity
        val channel = this.channel
        when (actionId) {
            0 -> {
                SearchActivity.playChannel(activity, channel)
            }
            1 -> {
                activity.openChannel(channel)
            }
            2 -> {
                // The dialog title is the name stored under the ChannelNameStore.buildKey key in
                // the "channel_names" preferences, or the channel's own name when nothing is
                // stored there.
                val prefs = activity.getSharedPreferences("channel_names", Context.MODE_PRIVATE)
                val key = ChannelNameStore.buildKey(channel.playlistId, channel.streamId)
                val originalName = channel.name
                val currentName = prefs.getString(key, null) ?: originalName
                val cache = CatalogueCache(activity)
                val catGroups = cache.getCategories(channel.playlistId)
                // A null category list counts as empty, and with no matching categoryId the raw
                // categoryId becomes the group name that GroupSettingsStore.getDisplayName
                // receives.
                val catEntry = (catGroups ?: emptyList()).find { it.categoryId == channel.categoryId }
                val groupName = catEntry?.categoryName ?: channel.categoryId
                val groupSettingsStore = GroupSettingsStore(activity)
                val nowDisplayGroup = groupSettingsStore.getDisplayName(channel.playlistId, channel.categoryId, groupName)
                // A null or blank tvgId is shown as a dash.
                val epgId = channel.tvgId?.let { if (it.isBlank()) null else it } ?: "—"
                // For example, tvArchive 1 with tvArchiveDuration 3 gives the yes string plus " (3
                // days)". A duration of 0 or less gives the yes string alone, and any tvArchive
                // other than 1 gives the no string.
                val archiveSummary = if (channel.tvArchive == 1) {
                    val days = channel.tvArchiveDuration
                    if (days > 0) {
                        val suffix = activity.getString(R.string.channel_info_yes)
                        "$suffix ($days days)"
                    } else {
                        activity.getString(R.string.channel_info_yes)
                    }
                } else {
                    activity.getString(R.string.channel_info_no)
                }
                // Four rows are stacked vertically in this order: group, EPG id, archive and
                // stream id. A blank group shows a dash.
                val container = LinearLayout(activity)
                container.orientation = LinearLayout.VERTICAL
                val groupLabel = activity.getString(R.string.channel_info_group)
                val groupValue = if (nowDisplayGroup.isBlank()) "—" else nowDisplayGroup
                container.addView(SearchActivity.createSectionHeader(activity, groupLabel, groupValue))
                val epgLabel = activity.getString(R.string.channel_info_epg_id)
                val epgValue = epgId
                container.addView(SearchActivity.createSectionHeader(activity, epgLabel, epgValue))
                val archiveLabel = activity.getString(R.string.channel_info_archive)
                val archiveValue = archiveSummary
                container.addView(SearchActivity.createSectionHeader(activity, archiveLabel, archiveValue))
                val streamLabel = activity.getString(R.string.channel_info_stream_id)
                val streamValue = channel.streamId.toString()
                container.addView(SearchActivity.createSectionHeader(activity, streamLabel, streamValue))
                val normalizeTitle = activity.getString(R.string.action_ok)
                val titleToShow = currentName
                // Where the rename case passes its reset label, cancel text, input view and
                // handler, this call passes an empty string, the OK text, null and
                // EntryFormatter.NOOP_FORMATTER.
                ChannelDialogs.showCustomDialog(activity, titleToShow, container, "", normalizeTitle, null, EntryFormatter.NOOP_FORMATTER).show()
            }
            3 -> {
                val prefs = ChannelNameStore(activity)
                val originalName = channel.name
                // getName takes the original name as its fallback for this playlist and stream.
                val currentName = prefs.getName(channel.playlistId, channel.streamId, originalName)
                val input = EditText(activity)
                input.setText(currentName)
                // The cursor goes after the last character of the current name.
                input.setSelection(currentName.length)
                input.setTextColor(-1)
                input.setHintTextColor(Color.parseColor("#7E8A92"))
                input.setTextSize(16f)
                input.setBackgroundResource(R.drawable.bg_field)
                val padH = activity.dpToPx(16)
                val padV = activity.dpToPx(14)
                input.setPadding(padH, padV, padH, padV)
                input.setSingleLine(true)
                val saveTitle = activity.getString(R.string.channel_rename_title)
                val dialogResetLabel = activity.getString(R.string.channel_rename_reset)
                val cancelText = activity.getString(R.string.action_cancel)
                // The handler gets the same EditText, the channel and the ChannelNameStore that
                // supplied the current name.
                val dialogHandler = SettingsActionHandler(input, activity, channel, prefs, 7)
                ChannelDialogs.showCustomDialog(activity, saveTitle, input, dialogResetLabel, cancelText, input, dialogHandler)
            }
            4 -> {
                activity.openChannel(channel)
            }
            5 -> {
                activity.returnChannelResult(channel)
            }
            6 -> {
                var intent: Intent
                try {
                    intent = Intent("android.intent.action.VIEW")
                    val streamUrl = channel.streamUrl
                    // The external player receives the channel's stream URL as it is.
                    val parsed = Uri.parse(streamUrl)
                    intent.setDataAndType(parsed, "video/*")
                    activity.startActivity(intent)
                } catch (e2: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.no_player_app, Toast.LENGTH_SHORT).show()
                }
            }
            7 -> {
                // The toggle runs as a coroutine in lifecycleScope, which is cancelled when the
                // activity is destroyed.
                activity.lifecycleScope.launch { FavouriteToggle(activity, channel).toggle() }
            }
            else -> {
                val prefs = activity.getSharedPreferences("channel_names", Context.MODE_PRIVATE)
                val key = ChannelNameStore.buildKey(channel.playlistId, channel.streamId)
                val resolvedName = channel.name
                val currentName = prefs.getString(key, null) ?: resolvedName
                SettingsViewFactory.showAddToGroupDialog(activity, channel, null) {
                    // The results are built again, so the group shows the added channel.
                    activity.invalidateResultsCaches()
                    // searchAction is nullable; when it is unset, the caches are cleared but no
                    // search is rerun.
                    activity.searchAction?.invoke(false)
                }
            }
        }
        return Unit
    }
}
