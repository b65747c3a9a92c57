package app.settings

import kotlinx.coroutines.CoroutineScope

class RestoreStepCoroutine(
    private val dialog: PlaylistSetupDialog,
    private val backupScope: BackupScope,
    private val draft: Draft) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = dialog.loadPlaylist(backupScope, draft)
}
