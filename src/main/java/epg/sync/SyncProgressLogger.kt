/*
 * Progress callback that turns a number into a message and sends it to EpgSyncChecks.logProgress,
 * always with force false and the shared timeout, settings, holder, counter and limit. The variant
 * picks the wording. Variant 0 reports a programme count for a RegisteredEpgSource, variant 1
 * reports bytes downloaded for a RegisteredEpgSource, and any other variant reports bytes for a
 * plain name string.
 */
package epg.sync

import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.RegisteredEpgSource

class SyncProgressLogger(
    private val source: Any?,
    private val timeout: Long,
    private val settings: EpgSettingsStore,
    private val holder: Ref.ObjectRef<*>,
    private val counter: Ref.LongRef,
    private val limit: Long,
    private val variant: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (variant) {
            0 -> {
                // toInt keeps only the low 32 bits of a Long argument.
                val programmes = (p1 as Number).toInt()
                val message = "Checking " + (source as RegisteredEpgSource).name + ": " + programmes + " programmes"
                val force = false
                EpgSyncChecks.logProgress(timeout, settings, holder, counter, limit, message, force)
                return Unit
            }
            1 -> {
                val bytes = (p1 as Number).toLong()
                val name = (source as RegisteredEpgSource).name
                // Integer division rounds down: 1536 bytes gives 1 KB, and anything under 1024
                // gives 0.
                val message = "Downloading $name: " + (bytes / 1024) + " KB"
                val force = false
                EpgSyncChecks.logProgress(timeout, settings, holder, counter, limit, message, force)
                return Unit
            }
            else -> {
                val kilobytes = (p1 as Number).toLong() / 1024
                // A null source prints as "null" in the message.
                val message = "Downloading " + (source as String?) + ": " + kilobytes + " KB"
                val force = false
                EpgSyncChecks.logProgress(timeout, settings, holder, counter, limit, message, force)
                return Unit
            }
        }
    }
}
