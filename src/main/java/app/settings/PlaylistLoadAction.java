/*
 * Coroutine body that, for one playlist, clears its EPG source list, syncs the playlist plan, and
 * then reads back the playlist's sources and skip flag. All registry calls share one try, so any
 * failure becomes a failure Result rather than an exception.
 */
package app.settings;

import app.collections.EmptyList;
import concurrency.CoroutineScope;
import app.context.Continuation;
import app.continuation.CoroutineSingletons;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.model.Pair;
import app.model.Result;
import app.model.UnitObject;
import app.kotlin.AppHelpers;
import tv.mitalin.iptv.data.EpgSourceRegistry;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

/** Resets a playlist's sources off the main thread and returns them with the playlist's skip flag. */
public final class PlaylistLoadAction extends ArityLambda implements TwoArgFunction {
    public Object value;
    public final SettingsHubActivity activity;
    public final PlaylistEntity playlist;

    public PlaylistLoadAction(SettingsHubActivity activity, PlaylistEntity playlist, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.playlist = playlist;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        return ((PlaylistLoadAction) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        PlaylistLoadAction playlistLoadAction = new PlaylistLoadAction(this.activity, this.playlist, completion);
        playlistLoadAction.value = value;
        return playlistLoadAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object pair;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.value;
        try {
            EpgSourceRegistry companion = EpgSourceRegistry.Companion.getInstance(this.activity);
            // Passing the empty list sets this playlist's sources to none before the plan is
            // synced.
            companion.updatePlaylistSources(this.playlist, EmptyList.INSTANCE);
            // Runs after the update, so the sync works on the state the update left.
            companion.syncPlaylistPlan(this.playlist);
            // The pair holds the source list looked up by playlist id first and the shouldSkipEpg
            // result second, and both are read after the reset.
            pair = new Pair(companion.getSourcesForPlaylist(this.playlist.getId()), companion.shouldSkipEpg(this.playlist));
        } catch (Throwable th) {
            // Any Throwable from getInstance or from the registry calls replaces the pair with a
            // wrapped failure.
            pair = AppHelpers.wrapFailure(th);
        }
        // A success payload is the Pair, and a failure payload is the wrapped Throwable.
        return new Result(pair);
    }
}
