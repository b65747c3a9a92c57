/*
 * Routes a click on one server row button to the adapter callback chosen by index: 0 delete, 1
 * move up, 2 move down, any other value sign in.
 */
package app.server.browse

import android.view.View
import tv.mitalin.iptv.server.MediaServerConfig

class ClickListener(val adapter: ServerListAdapter, val config: MediaServerConfig, val index: Int): View.OnClickListener {
    override fun onClick(v: View) {
        when(index) {
            0 -> adapter.onDelete.invoke(config)
            1 -> adapter.onMoveUp.invoke(config)
            2 -> adapter.onMoveDown.invoke(config)
            else -> adapter.onSignIn.invoke(config)
        }
    }
}
