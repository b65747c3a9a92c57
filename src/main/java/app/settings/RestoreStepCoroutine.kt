/*
 * Passes the playlist source and form draft to the dialog's loadPlaylist and returns its result;
 * the scope argument is not used.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope

class RestoreStepCoroutine(
    private val dialog: PlaylistSetupDialog,
    private val backupScope: PlaylistSource,
    private val draft: PlaylistFormState) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = dialog.loadPlaylist(backupScope, draft)
}
