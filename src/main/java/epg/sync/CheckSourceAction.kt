package epg.sync

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.worker.EpgSyncWorker

// Deferred call to the sync check; every variant runs the same check.
class CheckSourceAction(
    private val job: Job,
    private val worker: EpgSyncWorker,
    private val timeout: Long,
    private val settings: EpgSettingsStore,
    private val limit: Long,
    private val counter: Ref.LongRef,
    private val variant: Int,
) : () -> Any? {
    /**
     * Every branch makes the same call and returns Unit, so the variant never changes the
     * result. Any exception thrown by runSourceCheck reaches the caller.
     */
    override fun invoke(): Any? {
        when (variant) {
            0 -> {
                EpgSyncChecks.runSourceCheck(job, worker, timeout, settings, limit, counter)
                return Unit
            }

            1 -> {
                EpgSyncChecks.runSourceCheck(job, worker, timeout, settings, limit, counter)
                return Unit
            }

            else -> {
                EpgSyncChecks.runSourceCheck(job, worker, timeout, settings, limit, counter)
                return Unit
            }
        }
    }
}
