package app.home.channels

import android.os.SystemClock
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProgrammeDetailCache
import tv.mitalin.iptv.ui.home.TvHomeActivity

class EpgDescriptionCoroutine(val activity: TvHomeActivity, val programmeId: Long, val descriptionView: TextView) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val perfStartRealtime = SystemClock.elapsedRealtime()
        val entity = withContext(Dispatchers.IO, ProgrammeLoadCoroutine(activity, programmeId))
        if (entity != null) {
            // Cached even if no longer displayed, so a later request can reuse it; writes hold
            // ProgrammeDetailCache.lock.
            synchronized(ProgrammeDetailCache.lock) {
                ProgrammeDetailCache.programmes.put(entity.id, entity)
            }
        }
        // Only show the description if this programme is still the one requested
        val pendingId = activity.synopsisProgrammeId
        // A null entity or closing activity leaves the previous text in place.
        if (pendingId != null && pendingId == programmeId && entity != null && !activity.isFinishing && !activity.isDestroyed) {
            descriptionView.text = entity.description
        }
    }
}
