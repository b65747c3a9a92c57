/*
 * Stores a resume point for the content shown in PlayerActivity, then asks AccountSyncManager to
 * sync. The title comes from the on-screen title views, and the other fields come from the
 * activity.
 */
package app.player

import android.widget.TextView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.player.PlayerActivity

suspend fun saveResumeCoroutine(
   playerActivity: PlayerActivity,
   contentId: String,
   durationMs: Long,
   positionMs: Long
) {
   val resumeDao: ResumeDao
   val entity: ResumePlaybackEntity
   resumeDao = AppDatabase.getInstance(playerActivity).resumeDao()
   val findViewById = playerActivity.findViewById<TextView>(R.id.player_title)
   var charSequence = findViewById.text.toString()
   // An empty primary title falls back to the secondary title view.
   if (charSequence.length == 0) {
      charSequence = playerActivity.findViewById<TextView>(R.id.player_title_secondary).text.toString()
   }
   // The saved time is in epoch seconds. A season or episode of 0 or below is stored as null.
   entity = ResumePlaybackEntity(
      contentId,
      charSequence,
      positionMs,
      durationMs,
      System.currentTimeMillis() / 1000,
      playerActivity.streamUrl,
      playerActivity.posterUrl,
      playerActivity.backgroundUrl,
      playerActivity.channelName3,
      playerActivity.contentMeta,
      playerActivity.activeKey,
      playerActivity.channelTitle,
      playerActivity.activeTag,
      null as String?,
      if (playerActivity.addonSeason > 0) playerActivity.addonSeason else null,
      if (playerActivity.addonEpisode > 0) playerActivity.addonEpisode else null,
      null as String?,
      playerActivity.addonType,
      playerActivity.addonType,
      playerActivity.addonId,
      null as String?
   )
   resumeDao.upsert(entity)
   AccountSyncManager.requestSync(playerActivity)
}
