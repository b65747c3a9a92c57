/*
 * Callback that takes one value and works in one of two modes, chosen by constructor. Variant 0
 * takes a List, launches a CheckSourceAction through EpgSyncChecks.launchCheck and adds the list
 * size to count. Variant 1 takes a number of programmes checked, stores it in count and logs a
 * progress message through logProgress. The fields source and holder hold a Job and an
 * EpgSyncWorker in variant 0, but a source name and a progress ref in variant 1, so each branch
 * casts them to its own types.
 */
package epg.sync

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.worker.EpgSyncWorker

class ProgrammeCountCallback private constructor(
    private val variant: Int,
    private val count: Ref.IntRef,
    private val source: Any?,
    private val holder: Any?,
    private val timeout: Long,
    private val settings: EpgSettingsStore,
    private val counter: Ref.LongRef,
    private val limit: Long,
) : (Any?) -> Any? {

    /**
     * Variant 0; job and worker are stored in source and holder.
     */
    constructor(
        count: Ref.IntRef,
        job: Job,
        worker: EpgSyncWorker,
        timeout: Long,
        settings: EpgSettingsStore,
        limit: Long,
        counter: Ref.LongRef,
    ) : this(0, count, job, worker, timeout, settings, counter, limit)

    /**
     * Variant 1; sourceName and progress are stored in source and holder.
     */
    constructor(
        count: Ref.IntRef,
        sourceName: String,
        timeout: Long,
        settings: EpgSettingsStore,
        progress: Ref.ObjectRef<*>,
        counter: Ref.LongRef,
        limit: Long,
    ) : this(1, count, sourceName, progress, timeout, settings, counter, limit)

    override fun invoke(p1: Any?): Any? {
        when (variant) {
            0 -> {
                // If p1 is null or not a List, this cast throws.
                val list = p1 as List<*>
                val action = CheckSourceAction(source as Job, holder as EpgSyncWorker, timeout, settings, limit, counter, 1)
                EpgSyncChecks.launchCheck(counter, action)
                // Adds to count, so lists of 3 and 5 programmes give a count of 8.
                count.element += list.size
                return Unit
            }
            else -> {
                val checked = (p1 as Number).toInt()
                // Replaces count instead of adding to it, unlike variant 0.
                count.element = checked
                val message = "Reading ${source as String?}: $checked programmes checked"
                val force = false
                EpgSyncChecks.logProgress(timeout, settings, holder as Ref.ObjectRef<*>, counter, limit, message, force)
                return Unit
            }
        }
    }
}
