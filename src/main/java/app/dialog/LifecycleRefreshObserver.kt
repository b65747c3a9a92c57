/*
 * Keeps a polling task running on the main thread while the owner is started. The constructor
 * registers this observer with the owner. onStart reposts pollTask, onStop and onDestroy remove
 * it, and onDestroy also unregisters the observer.
 */
package app.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.PollingRunnable

/** Runs its task from onStart until onStop and unregisters itself when the owner is destroyed. */
class LifecycleRefreshObserver(
    val tickAction: () -> Any?,
    val resultAction: (Any?) -> Any?,
    context: Context,
    owner: LifecycleOwner,
) : DefaultLifecycleObserver {
    init {
        context.applicationContext
    }

    val handler: Handler = Handler(Looper.getMainLooper())
    val pollTask: PollingRunnable =
        PollingRunnable(context, 4, this)

    /**
     * This must come after pollTask is built. Adding an observer to an owner that has already
     * started dispatches onStart right away, and onStart reads pollTask.
     */
    init {
        owner.lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Removing first keeps at most one pending copy of pollTask in the queue when onStart
        // repeats.
        handler.removeCallbacks(pollTask)
        handler.post(pollTask)
    }

    override fun onStop(owner: LifecycleOwner) {
        handler.removeCallbacks(pollTask)
    }

    override fun onPause(owner: LifecycleOwner) = Unit

    override fun onDestroy(owner: LifecycleOwner) {
        handler.removeCallbacks(pollTask)
        owner.lifecycle.removeObserver(this)
    }

    companion object {
        var lastUpdateMillis: Long = 0L
        var lastMessage: String = ""
    }
}
