/*
 * One listener watches seven preference files. On each change it cancels the previous access check
 * and launches a new one in the owner's lifecycleScope, which calls onDenied when checkPin returns
 * false. The init block adds this observer to the owner's lifecycle, so the caller does not need
 * to. onDestroy cancels the pending check, unregisters the listener from every file and removes
 * the observer.
 */
package app.dialog

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.playlist.PrefsChangeListener
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Listens to the profile and parental preference files until [owner] is destroyed. */
class PrefsWatcher(val onDenied: () -> Unit, val checkPin: suspend () -> Boolean, context: Context, val owner: LifecycleOwner) : DefaultLifecycleObserver {
    val prefs: ArrayList<SharedPreferences>
    /**
     * Kept in a field so the listener stays strongly reachable, because SharedPreferences holds
     * registered listeners only weakly.
     */
    val prefsListener: PrefsChangeListener
    /**
     * The most recent check job, null until the first preference change.
     */
    var subscription: Job? = null

    init {
        val iterable = listOf("parental_profiles", "profile_playlists", "profile_addons", "profile_prefs", "parental_prefs", "family_pin", "addons")
        prefs = ArrayList<SharedPreferences>(iterable.size)
        for (element in iterable) {
            prefs.add(context.getSharedPreferences(element, Context.MODE_PRIVATE))
        }
        prefsListener = PrefsChangeListener {
            // A change re-checks access: the previous check is dropped and a new one decides.
            subscription?.cancel()
            subscription = owner.lifecycleScope.launch { if (!checkPin()) onDenied() }
        }
        for (sharedPreferences in prefs) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(prefsListener)
        }
        owner.lifecycle.addObserver(this)
    }

    override fun onCreate(lifecycleOwner: LifecycleOwner) {
        super.onCreate(lifecycleOwner)
    }

    override fun onResume(lifecycleOwner: LifecycleOwner) {
        super.onResume(lifecycleOwner)
    }

    /**
     * Pause, stop and the other events leave the listener registered. Only destroy tears it down.
     */
    override fun onPause(lifecycleOwner: LifecycleOwner) {}

    override fun onStart(lifecycleOwner: LifecycleOwner) {
        super.onStart(lifecycleOwner)
    }

    override fun onStop(lifecycleOwner: LifecycleOwner) {}

    /**
     * The pending check is cancelled first, so it cannot call onDenied after the owner is gone.
     * Then every listener is removed.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        val jobHandle: Job? = subscription
        if (jobHandle != null) {
            jobHandle.cancel(null)
        }
        for (sharedPreferences in prefs) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefsListener)
        }
        lifecycleOwner.lifecycle.removeObserver(this)
    }
}
