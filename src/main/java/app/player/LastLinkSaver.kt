/*
 * Hands the held link and the activity's contentId to playback.setLastLink when save is called.
 */
package app.player

import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class LastLinkSaver(private val activity : AddonPlayerActivity, private val link : String) {
  suspend fun save() {
    activity . playback . setLastLink(link, activity . contentId)
  }
}
