/*
 * Coroutine body that removes one source, identified by key, from the activity's EpgSourceRegistry
 * and reports the outcome as a Result instead of throwing.
 */
package app.settings;

import concurrency.CoroutineScope;
import app.context.Continuation;
import app.continuation.CoroutineSingletons;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.model.Result;
import app.model.UnitObject;
import app.kotlin.AppHelpers;
import tv.mitalin.iptv.data.EpgSourceRegistry;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

/**
 * invoke runs in two steps: create builds a new instance that holds the scope in value, then
 * invokeSuspend runs on that instance with Unit.
 */
public final class PlaylistDeleteAction extends ArityLambda implements TwoArgFunction {
    public Object value;
    public final String key;
    public final SettingsHubActivity activity;

    public PlaylistDeleteAction(SettingsHubActivity activity, String key, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        return ((PlaylistDeleteAction) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        PlaylistDeleteAction playlistDeleteAction = new PlaylistDeleteAction(this.activity, this.key, completion);
        playlistDeleteAction.value = value;
        return playlistDeleteAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object wrapFailure;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown here, outside the try, so it is not wrapped into the
        // Result.
        AppHelpers.throwIfFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.value;
        try {
            // getInstance sits inside the try, so a failure to obtain the registry is also
            // reported as a failure Result.
            EpgSourceRegistry companion = EpgSourceRegistry.Companion.getInstance(this.activity);
            companion.removeSource(this.key);
            // Unit marks success because removeSource's own return value is not used.
            wrapFailure = UnitObject.INSTANCE;
        } catch (Throwable th) {
            wrapFailure = AppHelpers.wrapFailure(th);
        }
        // The caller unpacks this Result to tell success from the wrapped Throwable.
        return new Result(wrapFailure);
    }
}
