/*
 * Handles a URL chosen in the addon manager by its kind: 0 and 1 both call moveAddon and differ
 * only in the flag passed, and any other value removes the addon. A removal shows a toast,
 * refreshes the list and then builds a RowUpdateCallback for the removed row inside a coroutine on
 * the activity's lifecycle scope.
 */
package app.addon.ui

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

internal class AddonUrlAction(
    private val activity: AddonManagerActivity,
    private val kind: Int,
) : Function1<String, Unit> {
    override fun invoke(url: String) {
        when (this.kind) {
            0 -> activity.moveAddon(url, true)
            1 -> activity.moveAddon(url, false)
            else -> {
                // The row index is found before the repository and list change, because after the
                // refresh the row may be gone. The URL match ignores case, and the index is -1
                // when nothing matches or the data source is null or not a list.
                val adapterIndex = (activity.adapter?.dataSource as? List<*>).orEmpty().filterIsInstance<AddonRow>().indexOfFirst { it.url.equals(url, true) }
                if (activity.repository.removeAddon(url)) {
                    Toast.makeText(activity, R.string.addon_removed, Toast.LENGTH_SHORT).show()
                    activity.refreshAddons()
                    activity.lifecycleScope.launch {
                        RowUpdateCallback(
                            activity,
                            null,
                            adapterIndex,
                            R.id.btnRemove
                        )
                    }
                }
            }
        }
    }
}
