package app.sports.hub

import androidx.recyclerview.widget.DiffUtil

/** Team page rows are the same row when their names match and unchanged when they are equal. */
class LabeledItemDiff : DiffUtil.ItemCallback<LabeledItem>() {
    override fun areItemsTheSame(oldItem: LabeledItem, newItem: LabeledItem): Boolean = oldItem.name == newItem.name

    @android.annotation.SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: LabeledItem, newItem: LabeledItem): Boolean = oldItem == newItem
}
