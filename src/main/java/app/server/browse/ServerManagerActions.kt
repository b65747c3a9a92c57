/*
 * Carries out server manager actions chosen by an index fixed at construction: moving a server up
 * or down, starting sign-in, removing it, or, for any other index, opening one of five add-server
 * dialogs. Each reorder or removal writes to the store, records the account change, then refreshes
 * the list so the UI shows the new state.
 */
package app.server.browse

import android.widget.Toast
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.ServerType
import tv.mitalin.iptv.ui.server.ServerManagerActivity

internal class ServerManagerActions(
    private val activity: ServerManagerActivity,
    private val actionIndex: Int
) : (Any?) -> Unit {

    override fun invoke(p: Any?) {
        when (actionIndex) {
            0 -> {
                // For indices 0 to 3 the payload must be a MediaServerConfig; any other type
                // throws ClassCastException.
                val moveUpConfig = p as MediaServerConfig
                activity.store.move(moveUpConfig.id, -1)
                AccountSyncManager.saveAccountChange(activity.getApplicationContext())
                activity.refreshServerList()
            }
            1 -> {
                val moveDownConfig = p as MediaServerConfig
                activity.store.move(moveDownConfig.id, 1)
                AccountSyncManager.saveAccountChange(activity.getApplicationContext())
                activity.refreshServerList()
            }
            2 -> {
                val signInConfig = p as MediaServerConfig
                activity.showSignInOptions(signInConfig)
            }
            3 -> {
                val removeConfig = p as MediaServerConfig
                activity.store.remove(removeConfig.id)
                AccountSyncManager.saveAccountChange(activity.getApplicationContext())
                Toast.makeText(activity, "Removed ${removeConfig.name}", Toast.LENGTH_SHORT).show()
                activity.refreshServerList()
            }
            else -> {
                // Here the payload is the chosen option position, matching the order of the
                // add-server choice list; positions outside 0 to 4 do nothing.
                val addChoiceIndex = (p as Number).toInt()
                when (addChoiceIndex) {
                    0 -> activity.showPlexLinkDialog(null)
                    1 -> activity.showPlexCredentialsDialog(null)
                    2 -> activity.showAddJellyfinUrlDialog()
                    3 -> activity.showCredentialsDialog(ServerType.JELLYFIN, null)
                    4 -> activity.showCredentialsDialog(ServerType.EMBY, null)
                }
            }
        }
    }
}
