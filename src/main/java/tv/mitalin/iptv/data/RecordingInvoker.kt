/*
 * Stores the arguments for RecordingService.completionStartResult and makes that call when
 * invoked, returning its result.
 */
package tv.mitalin.iptv.data

internal class RecordingInvoker(
    private val service: RecordingService,
    private val completeFile: Boolean,
    private val fileName: String,
    private val scheduledStartMs: Long,
    private val scheduledEndMs: Long,
    private val variant: Int,
) : () -> Any? {
    // Both variants make the same call.
    override fun invoke(): Any? = when (variant) {
        0 -> RecordingService.completionStartResult(service, completeFile, fileName, scheduledStartMs, scheduledEndMs)
        else -> RecordingService.completionStartResult(service, completeFile, fileName, scheduledStartMs, scheduledEndMs)
    }
}
