package tv.mitalin.iptv.data

import android.content.Context

object BackgroundSync {
    private val gateLock = Any()

    // Only waits until no other caller holds the gate lock.
    fun enterBackgroundGate(context: Context) {
        synchronized(gateLock) {}
    }

    fun logBackground(context: Context, message: String) {
        // The tag is the first word, or the whole message if it has no space. "sync done" gives
        // "bg:sync".
        DiagnosticLog.log("bg", 30, message, "bg:" + message.substringBefore(' ', message))
    }

    fun exitBackgroundGate(context: Context) {
        synchronized(gateLock) {}
    }
}
