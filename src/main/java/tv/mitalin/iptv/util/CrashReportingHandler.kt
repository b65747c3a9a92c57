/*
 * Uncaught-exception handler that writes the crash to the diagnostic log and a crash report, then
 * passes it to the previous handler.
 */
package tv.mitalin.iptv.util

import android.content.Context
import app.kotlin.SupportUtils
import tv.mitalin.iptv.data.BackgroundSync
import tv.mitalin.iptv.data.DiagnosticLog

class CrashReportingHandler(
    val defaultHandler: Thread.UncaughtExceptionHandler?,
    val context: Context?
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread?, e: Throwable?) {
        runCatching {
            BackgroundSync
            context!!
            e!!
        }
        runCatching { DiagnosticLog.recordCrash(thread!!, e!!) }
        // Each step runs in its own runCatching, so a null argument or a failure does not stop the
        // steps after it.
        runCatching { SupportUtils.writeCrashReport(context!!, thread!!, e!!) }
        defaultHandler?.uncaughtException(thread, e)
    }
}
