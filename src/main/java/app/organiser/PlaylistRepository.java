/*
 * Holds an Android Context and runs a playlist save on the IO dispatcher through withContext.
 */
package app.organiser;

import android.content.Context;

import app.continuation.CoroutineSingletons;
import app.model.UnitObject;
import app.concurrent.CoroutineLauncher;
import app.concurrent.Dispatchers;

public final class PlaylistRepository {
    public static final Context getContext(PlaylistRepository playlistRepository) {
        return playlistRepository.context;
    }

    public final Context context;

    public PlaylistRepository(Context context) {
        this.context = context;
    }

    public final Object refresh(PlaylistOverrides playlistOverrides, SaveChangesTask task) {
        // A new PlaylistChannelSaver gets the overrides and this repository; task is the
        // continuation that resumes once the save block finishes.
        Object withContext = CoroutineLauncher.withContext(Dispatchers.IoDispatcher, new PlaylistChannelSaver(playlistOverrides, this, null), task);
        // When withContext suspends, the marker is handed back so the caller suspends too;
        // otherwise the save finished and Unit is returned, dropping whatever the block produced.
        if (withContext == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return withContext;
        }
        return UnitObject.INSTANCE;
    }
}
