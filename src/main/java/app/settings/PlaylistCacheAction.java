package app.settings;

import concurrency.CoroutineScope;
import app.context.Continuation;
import app.continuation.CoroutineSingletons;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import j$.util.concurrent.ConcurrentHashMap;
import app.model.UnitObject;
import app.kotlin.AppHelpers;
import app.tracking.TraktSyncCache;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

/** Loads the sync state for a key off the main thread and returns its stats. */
public final class PlaylistCacheAction extends ArityLambda implements TwoArgFunction {
    public final SettingsHubActivity activity;
public final String key;

    public PlaylistCacheAction(SettingsHubActivity activity, String key, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        return ((PlaylistCacheAction) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The scope argument is not kept because invokeSuspend does not read it.
        return new PlaylistCacheAction(this.activity, this.key, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // There is no try/catch here, so a load or stats failure propagates to the caller instead
        // of being returned in a Result.
        AppHelpers.throwIfFailure(obj);
        ConcurrentHashMap entries = TraktSyncCache.entries;
        // Loading must come first so that getStats reads the state for this key.
        TraktSyncCache.ensureLoaded(this.activity, this.key);
        return TraktSyncCache.getStats(this.activity, this.key);
    }
}
