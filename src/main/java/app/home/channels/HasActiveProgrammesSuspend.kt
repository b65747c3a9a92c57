/*
 * Reports whether the EPG channel has active programmes, counting a null result from the DAO as
 * zero.
 */
package app.home.channels

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.TvHomeActivity

private suspend fun TvHomeActivity.hasActiveProgrammes(epgChannelId: Long): Boolean =
    (AppDatabase.getInstance(this).epgDao().hasActiveProgrammes(epgChannelId) ?: 0) > 0
