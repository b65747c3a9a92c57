/*
 * Opens ServerManagerActivity for the row's server, passing its id under
 * "extra_reconnect_server_id". Both index branches build the same intent, so the index never
 * changes what is started. The listener holds the activity and config only to build that intent
 * when the click arrives.
 */
package app.server.browse

import android.content.Intent
import android.view.View
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

class ReconnectClickListener(
    val activity: ServersBrowseActivity,
    val config: MediaServerConfig,
    val index: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> activity.startActivity(
                Intent(
                    activity,
                    ServerManagerActivity::class.java
                ).putExtra("extra_reconnect_server_id", config.id)
            )

            else -> activity.startActivity(
                Intent(
                    activity,
                    ServerManagerActivity::class.java
                ).putExtra("extra_reconnect_server_id", config.id)
            )
        }
    }
}
