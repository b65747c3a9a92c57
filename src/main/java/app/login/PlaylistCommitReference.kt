/*
 * Acts as a five-argument function that takes the entity, two flags, an optional parse result and
 * a completion callback. It passes all five unchanged into a newly launched save coroutine.
 */
package app.login

import androidx.lifecycle.lifecycleScope
import app.settings.PlaylistAddCoroutine
import app.kotlin.SupportUtils
import kotlinx.coroutines.launch
import tv.mitalin.iptv.IptvApplication
import kotlinx.coroutines.Dispatchers
import tv.mitalin.iptv.data.ParseResult
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * A five-argument function reference to a screen's commit function. Variant 0 expects a LoginActivity receiver and saves in its
 * lifecycle scope. Any other variant expects a SettingsHubActivity and launches in the
 * application-wide scope.
 */
class PlaylistCommitReference(
    arity: Int,
    val receiver: Any,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val variant: Int
) : (PlaylistEntity, Boolean, Boolean, ParseResult?, () -> Unit) -> Unit {

    override fun invoke(
        entity: PlaylistEntity,
        firstOption: Boolean,
        secondOption: Boolean,
        parseResult: ParseResult?,
        onComplete: () -> Unit
    ) {
        when (variant) {
            0 -> {
                val activity = receiver as LoginActivity
                // The flag is cleared before the save coroutine is launched.
                SupportUtils.initialized = false
                activity.lifecycleScope.launch(
                    block = PlaylistSaveTask(activity, entity, firstOption, secondOption, parseResult, onComplete)
                )
            }

            else -> {
                val activity = receiver as SettingsHubActivity
                // The application context is taken here, so the coroutine holds a context that
                // does not depend on the activity.
                val applicationContext = activity.applicationContext
                // The application-wide scope outlives the settings screen, so the add can continue
                // after the activity is gone; Dispatchers.Main keeps it on the main thread.
                IptvApplication.appScope.launch(
                    Dispatchers.Main,
                    block = PlaylistAddCoroutine(
                        activity,
                        entity,
                        firstOption,
                        secondOption,
                        parseResult,
                        applicationContext,
                        onComplete
                    )
                )
            }
        }
    }
}
