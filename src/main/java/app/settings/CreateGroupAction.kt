/*
 * Creates a named channel group from a dialog when invoked, then closes the dialog and returns the
 * settings view to its earlier rows. A blank name only sets an error on the field. Otherwise the
 * new group's show-in-all-playlists setting comes from the shared BooleanRef, stores are notified,
 * and the row deques and state drive navigation back.
 */
package app.settings

import android.widget.EditText
import android.widget.FrameLayout
import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.LocalStoreRegistry
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class CreateGroupAction(val nameField: EditText, val group: GroupRef, val allPlaylists: BooleanRef, val groupStore: GroupSettingsStore, val activity: TvHomeActivity, val dialog: ActivityRef, val groupRows: ArrayDeque<Int>, val rowState: ObjectRef<*>, val categoryRows: ArrayDeque<Int>, val active: Boolean, val categoryGroupRowView: FrameLayout) : () -> Unit {
  override fun invoke() {
    val name = nameField.getText().toString().trim();
    if (name.isEmpty()) {
      nameField.setError("Enter a group name");
    } else {
      // An empty list stands for all playlists
      val selectedPlaylists = if (group.isFromAllPlaylists && allPlaylists.element) emptyList() else listOf(group.playlistId);
      val groupId = groupStore.createGroup(group.playlistId, name, assignedPlaylistIds = selectedPlaylists);
      // Settings are read only after creation, so that the new groupId already exists.
      groupStore.saveSettings(group.playlistId, groupId, groupStore.getSettings(groupId, group.playlistId).copy(showInAllPlaylists = allPlaylists.element));
      LocalStoreRegistry.notifyChanged(activity.getApplicationContext());
      dialog.dismiss();
      SettingsViewFactory.navigateBack(groupRows, categoryRows, categoryGroupRowView, rowState, active);
    }
  }
}
