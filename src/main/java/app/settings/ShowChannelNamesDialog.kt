/*
 * Shows a three-way choice for how a channel group lists channel names in the guide, and writes
 * the pick back to the group settings. The two stored flags map to one index, and each pick maps
 * back to a pair of flags. After a pick the home channel list reloads. When the dialog closes, the
 * page render and the scroll run.
 */
package app.settings

import android.widget.FrameLayout
import app.home.channels.ActivityRef
import app.player.DismissCallbackListener
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.GroupSettingsManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class ShowChannelNamesDialog(
  private val settingsManager: GroupSettingsStore,
  private val group: GroupRef,
  private val activity: TvHomeActivity,
  private val channelAdapter: ActivityRef,
  private val renderPageRef: ObjectRef<() -> Any?>,
  private val position: Int,
  private val refreshFlag: Boolean,
  private val layout: FrameLayout
): () -> Unit {
  override fun invoke() {
    val currentSettings: GroupSettingsManager.GroupSettings = settingsManager.getSettings(group.groupId, group.playlistId)
    // Off wins whenever the first flag is false, whatever the second holds; otherwise the second
    // flag picks 2 or 1.
    val selectedIndex: Int = if (!currentSettings.showChannelNamesInGuide) 0 else if (currentSettings.showChannelNamesInGuideAll) 2 else 1
    val options: Array<CharSequence?> = arrayOf("Off", "Channels without EPG only", "All channels in group")
    val dialog = ChannelDialogs.showSingleChoiceDialog(activity, "Show channel names in the guide", options, selectedIndex, object : (Int) -> Unit {
      override fun invoke(which: Int) {
        // Settings are read again at pick time, so fields changed since the dialog opened are kept
        // and only the two flags are replaced. An index outside 0 to 2 saves them unchanged.
        var latest: GroupSettingsManager.GroupSettings = settingsManager.getSettings(group.groupId, group.playlistId)
        when (which) {
          0 ->           // Off
 {
            latest = latest.copy(showChannelNamesInGuide = false, showChannelNamesInGuideAll = false)
          }
          1 ->           // Channels without EPG only
 {
            latest = latest.copy(showChannelNamesInGuide = true, showChannelNamesInGuideAll = false)
          }
          2 ->           // All channels in group
 {
            latest = latest.copy(showChannelNamesInGuide = true, showChannelNamesInGuideAll = true)
          }
        }
        settingsManager.saveSettings(group.playlistId, group.groupId, latest)
        // The home reloads its rows even if the choice matches what was already stored.
        channelAdapter.reload()
      }
    })
    // On close the page is rebuilt with the new label and the row at [position] regains focus.
    val dismissAction = { renderPageRef.element?.invoke(); SettingsViewFactory.postScrollTo(position, layout, refreshFlag) }
    val dismissListener = DismissCallbackListener(dismissAction, 1)
    dialog.dialog.setOnDismissListener(dismissListener)
    dialog.show()
  }
}
