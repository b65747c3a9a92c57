/*
 * Receives system memory callbacks and writes memory state to DiagnosticLog. Trim callbacks get a
 * readable level name plus the foreground flag and heap figures, low-memory callbacks log a bare
 * marker, and configuration changes are ignored.
 */
package tv.mitalin.iptv.data

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Debug
import tv.mitalin.iptv.IptvApplication

// Logs the current memory budget on trim-level and low-memory callbacks so the
// diagnostic log carries the Java heap, the native heap and the trim level.
class MemoryPressureLogger : ComponentCallbacks2 {
    override fun onTrimMemory(level: Int) {
        // UI_HIDDEN is skipped because it signals that the app's UI left view, not memory
        // pressure.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) return

        val runtime = Runtime.getRuntime()
        // Levels not listed here are logged by their raw number.
        val trimLevel = when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> "MODERATE"
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> "COMPLETE"
            else -> level.toString()
        }
        // Java used is total heap minus free heap, and every figure is whole MiB by integer
        // division. For example, 200 MiB total and 50 MiB free logs javaUsedMb=150.
        DiagnosticLog.log(
            "memory",
            6,
            "trim level=$trimLevel fg=${IptvApplication.isInForeground} javaUsedMb=${(runtime.totalMemory() - runtime.freeMemory()) / MB} javaMaxMb=${runtime.maxMemory() / MB} nativeMb=${Debug.getNativeHeapAllocatedSize() / MB}",
            "memory",
        )
    }

    override fun onLowMemory() {
        DiagnosticLog.log("memory", 6, "onLowMemory", "memory")
    }

    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    private companion object {
        /**
         * Bytes per MiB, used as the divisor for every heap figure.
         */
        const val MB = 1024L * 1024L
    }
}
