package app.cast

import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

/** Stores the resume position entry for one piece of content. */
suspend fun resumeSave(resumeDao: ResumeDao, entity: ResumePlaybackEntity) {
    // Upsert keeps one entry per key, so saving again replaces the earlier position.
    resumeDao.upsert(entity)
}
