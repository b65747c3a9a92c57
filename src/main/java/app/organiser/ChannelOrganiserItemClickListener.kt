/*
 * Handles a tap by passing the item at that position in the list the reference holds at click time
 * to the callback, then dismissing the dialog.
 */
package app.organiser

import app.ui.OptionsDialog
import kotlin.jvm.internal.Ref

internal class ChannelOrganiserItemClickListener(
    private val onSelect: (Any) -> Unit,
    private val listRef: Ref.ObjectRef<List<Any>>,
    private val dialog: OptionsDialog,
) : android.widget.AdapterView.OnItemClickListener {
    override fun onItemClick(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        val item = listRef.element[position]
        onSelect(item)
        dialog.dismiss()
    }
}
