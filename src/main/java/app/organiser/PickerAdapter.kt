package app.organiser

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.cast.ClickDispatcher
import app.ui.ViewActionListener
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

class PickerAdapter(rowsRef: ObjectRef<List<PickerItem>>, activity: ChannelOrganiserActivity, channelsByGroup: LinkedHashMap<String, List<Channel>>, refreshRef: ObjectRef<(() -> Unit)?>, alreadyInGroupIds: HashSet<Int>, selectedIds: LinkedHashSet<Int>, selectedGroupId: ObjectRef<String?>, showGroups: BooleanRef, rowsView: RecyclerView) : RecyclerView.Adapter<PickerRowHolder>() {
    private val activity: ChannelOrganiserActivity
    private val alreadyInGroupIds: HashSet<Int>
    private val channelsByGroup: LinkedHashMap<String, List<Channel>>
    private val refreshRef: ObjectRef<(() -> Unit)?>
    private val rowsRef: ObjectRef<List<PickerItem>>
    private val rowsView: RecyclerView
    private val selectedGroupId: ObjectRef<String?>
    private val selectedIds: LinkedHashSet<Int>
    private val showGroups: BooleanRef

    init {
        this.rowsRef = rowsRef
        this.activity = activity
        this.channelsByGroup = channelsByGroup
        this.refreshRef = refreshRef
        this.alreadyInGroupIds = alreadyInGroupIds
        this.selectedIds = selectedIds
        this.selectedGroupId = selectedGroupId
        this.showGroups = showGroups
        this.rowsView = rowsView
    }

    override fun getItemCount(): Int {
        return rowsRef.element.size
    }

    override fun onBindViewHolder(holder: PickerRowHolder, position: Int) {
        // Reads the current list at bind time, so every replacement of rowsRef must be followed by
        // a data-changed notice.
        val item = rowsRef.element[position]
        holder.titleView.text = item.title
        holder.subtitleView.text = item.subtitle
        holder.checkBox.isChecked = item.checked
        // Rows already in the group can't be unticked and are dimmed.
        holder.checkBox.isEnabled = !item.alreadyInGroup
        holder.row.alpha = if (item.alreadyInGroup) 0.55f else 1.0f
        if (item.isGroupRow) {
            holder.openButton.visibility = View.VISIBLE
            // On group rows the tick area and the rest of the row get separate handlers.
            holder.row.getChildAt(0).setOnClickListener(ViewActionListener(channelsByGroup, item, refreshRef, alreadyInGroupIds, selectedIds, 4))
            holder.row.setOnClickListener(ViewActionListener(selectedGroupId, item, showGroups, refreshRef, rowsView, 5))
            return
        }
        // Holders are recycled, so channel rows must clear the group-row tick handler and hide the
        // open label.
        holder.openButton.visibility = View.GONE
        holder.row.getChildAt(0).setOnClickListener(null)
        // Setting a listener, even null, makes the view clickable; turning that off lets taps on
        // the tick area reach the row listener.
        holder.row.getChildAt(0).isClickable = false
        holder.row.setOnClickListener(ClickDispatcher(item, selectedIds, refreshRef, 13))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickerRowHolder {
        // A single view type; every holder builds its own row.
        return PickerRowHolder(activity, LinearLayout(activity))
    }
}
