/*
 * Loads the chosen source of a playlist and fills the shared Ref holders a dialog reads from.
 * PlaylistGroupLoader runs through withContext and returns the selected entity. When that is
 * non-null, the entity's cached playlist data is split into channels, ordered categories, category
 * names, channels by group and name overrides. The refresh callback then redraws, and a focus task
 * is posted to the list.
 */
package app.settings

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.RecyclerFocusTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class LoadSourceDetailsAction(
    private val sourcesRef: Ref.ObjectRef<Any?>,
    private val labelView: TextView,
    private val selectedIdRef: Ref.ObjectRef<Any?>,
    private val groupsRef: Ref.ObjectRef<Any?>,
    private val countsRef: Ref.ObjectRef<Any?>,
    private val flagsRef: Ref.ObjectRef<Any?>,
    private val labelsRef: Ref.ObjectRef<Any?>,
    private val mapRef: Ref.ObjectRef<Any?>,
    private val refreshRef: Ref.ObjectRef<(() -> Unit)?>,
    private val list: RecyclerView,
    private val context: Context,
    private val enabled: Boolean,
    private val countRef: Ref.ObjectRef<Any?>,
    private val id: Long,
    private val label: String,
    private val idRef: Ref.ObjectRef<Any?>,
    private val cache: HashMap<Any?, Any?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val entity =
            withContext(
                j1.M_2.b,
                PlaylistGroupLoader(
                    context,
                    sourcesRef,
                    enabled,
                    countRef,
                    id,
                    label,
                    idRef
                )
            )
        // With zero or one source there is nothing to switch between, so the source label is
        // hidden.
        if ((sourcesRef.element as List<*>).size <= 1) labelView.visibility = View.GONE
        if (entity != null) {
            selectedIdRef.element = entity.id
            labelView.text = "Source: ${entity.label} ▾"
            val data = ChannelDialogs.loadPlaylistCached(cache, context, id, label, entity)
            groupsRef.element = data.channels
            countsRef.element = data.orderedCats
            flagsRef.element = data.catNameById
            labelsRef.element = data.channelsByGroup
            // Override keys become pairs of playlist id and stream id; for example, stream "42" in
            // playlist 7 becomes 7 to "42".
            mapRef.element = data.nameOverrides.mapKeys { (streamId, _) -> entity.id to streamId }
        }
        // This runs even when no entity was found, keeping earlier values. refreshRef must already
        // be set, or !! throws.
        refreshRef.element!!.invoke()
        list.post(RecyclerFocusTask(list, 3))
    }
}
