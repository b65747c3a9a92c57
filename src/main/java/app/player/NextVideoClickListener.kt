/*
 * Click listener that passes its MetaVideo to AddonPlayerActivity.playNextOrStart; the stored mode
 * picks a branch, but both branches make that same call.
 */
package app.player

import android.view.View
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class NextVideoClickListener(
    private val activity: AddonPlayerActivity,
    private val video: MetaVideo,
    private val mode: Int
) : View.OnClickListener {
   override fun onClick(view: View?) {
      when (this.mode) {
         0 -> {
            activity.playNextOrStart(this.video)
         }
         else -> {
            activity.playNextOrStart(this.video)
         }
      }
   }

}
