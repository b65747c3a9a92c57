/*
 * Packs three settings-hub callbacks into one class that takes a single argument, with the kind
 * fixed by which constructor is used. Kind 0 moves a playlist one place up or down and saves every
 * playlist's order on the application scope. Kind 1 renames a profile, and kind 2 reports a list
 * selection from a dialog. The argument's type depends on the kind: a number for direction, a
 * string for the new name, or a DialogInterface.
 */
package app.settings

import android.content.DialogInterface
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SettingsHubLambda private constructor(
    private val kind: Int,
    private val index: Int,
    private val list: List<*>,
    private val owner: Any,
) : (Any?) -> Unit {

    /**
     * (index, list, activity) gives kind 0, the playlist reorder.
     */
    constructor(index: Int, list: List<*>, activity: SettingsHubActivity) : this(0, index, list, activity)

    /**
     * (views, index, onSelect) gives kind 2; here owner holds the selection callback instead of an
     * activity.
     */
    constructor(list: ArrayList<View>, index: Int, onSelect: (Int) -> Unit) : this(2, index, list, onSelect)

    /**
     * (activity, list, index) gives kind 1, the profile rename.
     */
    constructor(activity: SettingsHubActivity, list: List<*>, index: Int) : this(1, index, list, activity)

    override operator fun invoke(obj: Any?) {
        when (kind) {
            // Moves the playlist one step up (0) or down and saves the new order.
            0 -> {
                // A direction of 0 moves the playlist up and any other number moves it down; for
                // example, index 2 with 0 gives target 1.
                val target = index + if ((obj as Number).toInt() == 0) -1 else 1
                // Moves past either end are ignored, so moving the first item up or the last item
                // down does nothing.
                if (target >= 0 && target <= list.lastIndex) {
                    @Suppress("UNCHECKED_CAST")
                    val reordered = (list as List<PlaylistEntity>).toMutableList()
                    // Removing and reinserting swaps the item with its neighbour; for example, [A,
                    // B, C] with index 2 moving up becomes [A, C, B].
                    reordered.add(target, reordered.removeAt(index))
                    val activity = owner as SettingsHubActivity
                    // The application scope is not tied to the activity, which is why the redraw
                    // below checks whether the activity is still alive.
                    IptvApplication.appScope.launch(Dispatchers.IO) {
                        // The new order is stored as each playlist's sortOrder, then the change is
                        // saved for the account and the reorder page redrawn.
                        val dao = activity.getDatabase().playlistDao()
                        // Every playlist is rewritten with its list position, from 0 to size − 1,
                        // not just the two that moved.
                        reordered.forEachIndexed { order, playlist -> dao.update(playlist.copy(sortOrder = order)) }
                        AccountSyncManager.saveAccountChange(activity.applicationContext)
                        withContext(Dispatchers.Main) {
                            if (!activity.isFinishing && !activity.isDestroyed) activity.showPlaylistReorder()
                        }
                    }
                }
            }

            // Renames the profile at the index.
            1 -> {
                val value = obj as String
                val activity = owner as SettingsHubActivity
                // The old name comes from the list at the stored index, and the argument is the
                // new name.
                activity.profileManager.renameProfile(list[index] as String, value)
                activity.onSettingsChanged()
                activity.showProfiles("profiles:rename")
            }

            // Passes the focused view's position (or the clamped index) on and releases the handle.
            else -> {
                val handle = obj as DialogInterface
                // Returns -1 when no view in the list has focus.
                val focusedIndex = (list as ArrayList<*>).indexOfFirst { (it as View).hasFocus() }
                // With no focused view, the stored index is clamped into range; for example, index
                // 7 with five views selects 4.
                val selected = if (focusedIndex < 0) index.coerceIn(0, list.lastIndex) else focusedIndex
                @Suppress("UNCHECKED_CAST")
                (owner as (Int) -> Unit).invoke(selected)
                // The handle is dismissed only after the callback has received the selection.
                handle.dismiss()
            }
        }
    }
}
