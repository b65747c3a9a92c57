/*
 * Coroutine body that loads the Trakt sync cache for one key and returns that key's stats; create
 * gives each run a fresh copy bound to the same activity and key.
 */
package app.settings;

import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import app.tracking.TraktSyncCache;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

/** Loads the sync state for a key off the main thread and returns its stats. */
public final class PlaylistCacheAction extends SuspendLambda implements Function2<Object, Object, Object> {
    public final SettingsHubActivity activity;
public final String key;

    public PlaylistCacheAction(SettingsHubActivity activity, String key, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        // Builds a fresh instance for the given scope and starts it with Unit as the initial
        // resume value.
        return ((PlaylistCacheAction) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new PlaylistCacheAction(this.activity, this.key, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the resume value carries a failure, so an exception is never treated as
        // stats.
        kotlin.ResultKt.throwOnFailure(obj);
        // ensureLoaded runs before getStats, so the stats are read from a cache already loaded for
        // this key.
        TraktSyncCache.INSTANCE.ensureLoaded(this.activity, this.key);
        return TraktSyncCache.INSTANCE.getStats(this.activity, this.key);
    }
}
