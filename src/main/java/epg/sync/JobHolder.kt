package epg.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * The scope the guide's own background work (a manual clear) is launched in, the job launched
 * last, and the gate that a sync and that work hold in turn.
 */
class JobHolder(val scope: CoroutineScope) {
  val gate = Mutex()
  val lock = Any()

  /** The job launched last in [scope]; set under [lock]. */
  @Volatile
  var activeJob: Job? = null

  /** True while the job launched last has not completed. */
  fun isActive(): Boolean = activeJob?.isCompleted == false
}
