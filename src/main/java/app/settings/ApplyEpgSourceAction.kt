/*
 * Runs as a suspend function taking a coroutine scope: it runs an EpgSourceSyncTask for the
 * playlist, ids and source on the IO dispatcher and waits for it to finish. Only then does it
 * start an EPG sync and reopen the playlist's source picker.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class ApplyEpgSourceAction(
    private val activity: SettingsHubActivity,
    private val entity: PlaylistEntity,
    private val settingsStore: EpgSourceRegistry,
    private val ids: Set<String>,
    private val source: RegisteredEpgSource
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // withContext needs a suspend block with a CoroutineScope receiver, so the task is cast to
        // one, and its Boolean result is discarded.
        @Suppress("UNCHECKED_CAST")
        withContext(
            Dispatchers.IO,
            EpgSourceSyncTask(
                settingsStore,
                entity,
                ids,
                source,
                null
            ) as suspend CoroutineScope.() -> Boolean
        )
        activity.startEpgSync(true)
        SettingsHubActivity.openEpgSourcePicker(entity, activity)
    }
}
