/*
 * Caches the views of one server row. The Sign in button is passed in from the adapter, and the
 * rest are looked up once by id in init, so binding never searches the view tree.
 */
package app.server.browse

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class ServerViewHolder(
    view: View,
    // The "Sign in" button created in ServerListAdapter.onCreateViewHolder
    val detailView: TextView
) : RecyclerView.ViewHolder(view) {
    /**
     * These are non-null vals filled in from findViewById, so any id missing from the layout fails
     * when the holder is constructed.
     */
    val enabledSwitch: Switch
    val moveUpButton: TextView
    val deleteButton: TextView
    val moveDownButton: TextView
    val optionsTarget: View
    val nameView: TextView
    val urlView: TextView

    init {
        nameView = view.findViewById(R.id.server_name)
        optionsTarget = view.findViewById(R.id.server_options_button)
        urlView = view.findViewById(R.id.server_url)
        enabledSwitch = view.findViewById(R.id.server_switch)
        moveUpButton = view.findViewById(R.id.move_up_button)
        deleteButton = view.findViewById(R.id.delete_button)
        // The adapter reads this id as nullable, but here it is required.
        moveDownButton = view.findViewById(R.id.move_down_button)
    }
}
