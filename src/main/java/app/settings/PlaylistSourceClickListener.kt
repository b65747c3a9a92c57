/*
 * Opens a single-choice dialog for picking which playlist channels are taken from. The list shows
 * "All playlists" first, then each playlist label. The listener keeps many Ref holders shared with
 * the code that built it, but it only reads the playlist list and the current selection. It passes
 * every holder on unchanged to a PlaylistSourceSelectedListener, which takes the dialog's answer.
 * Any state that listener writes through those refs is therefore seen by every other holder of the
 * same refs.
 */
package app.settings

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.DialogHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.GroupSettingsManager.GroupSettings
import tv.mitalin.iptv.data.db.PlaylistEntity

class PlaylistSourceClickListener(
    private val playlistId: Long,
    private val context: Context,
    private val anchorView: TextView,
    private val statusView: TextView,
    private val recyclerView: RecyclerView,
    private val scope: CoroutineScope,
    private val targetGroupId: String,
    private val settingsMap: HashMap<String, GroupSettings>,
    private val changedRef: Ref.BooleanRef,
    private val playlistsState: Ref.ObjectRef<List<PlaylistEntity>>,
    private val selectedSourcePlaylistIdState: Ref.ObjectRef<Long?>,
    private val selectedChannelsState: Ref.ObjectRef<Set<Int>>,
    private val destinationCountState: Ref.ObjectRef<Int>,
    private val hideSourceGroupState: Ref.ObjectRef<Boolean>,
    private val existingTargetRefsState: Ref.ObjectRef<Set<Pair<Long, Int>>>,
    private val existingTargetGuidesState: Ref.ObjectRef<Set<String>>,
    private val hiddenKeysState: Ref.ObjectRef<MutableSet<String>>,
    private val selectionResultState: Ref.ObjectRef<Any?>,
    private val selectionContextState: Ref.ObjectRef<Any?>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // With no playlists there is nothing to choose, so the click does nothing and no dialog
        // opens.
        if (playlistsState.element.isEmpty()) return
        val allLabel = "All playlists"
        // Rows follow playlistsState order after the leading entry. For example, a selected id
        // found at list index 2 preselects row 3. A null selection preselects row 0, and so does
        // an id no longer in the list (indexOfFirst gives -1, plus 1 is 0).
        val labels = listOf(allLabel) + playlistsState.element.map { it.label }
        // Index 0 is "All playlists", so a matching playlist sits one position further
        val currentIndex = selectedSourcePlaylistIdState.element?.let { selected ->
            playlistsState.element.indexOfFirst { it.id == selected }.let { idx -> (idx + 1).coerceAtLeast(0) }
        } ?: 0
        // The selected-listener takes the same arguments in the same order, so any new shared
        // holder has to be added to both classes.
        DialogHelper.showSingleChoiceDialog(
            context,
            "Choose source playlist",
            labels,
            currentIndex,
            anchorView,
            PlaylistSourceSelectedListener(
                playlistId,
                context,
                anchorView,
                statusView,
                recyclerView,
                scope,
                targetGroupId,
                settingsMap,
                changedRef,
                playlistsState,
                selectedSourcePlaylistIdState,
                selectedChannelsState,
                destinationCountState,
                hideSourceGroupState,
                existingTargetRefsState,
                existingTargetGuidesState,
                hiddenKeysState,
                selectionResultState,
                selectionContextState
            )
        )
    }
}
