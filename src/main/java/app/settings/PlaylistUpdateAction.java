/*
 * Coroutine body that adds or updates one EPG source from two strings and returns either the
 * registry's reply or the caught error, wrapped in a Result.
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
 * invoke builds a new instance through create, which stores the scope in value, and then runs
 * invokeSuspend on it with Unit.
 */
public final class PlaylistUpdateAction extends ArityLambda implements TwoArgFunction {
    public Object value;
    public final SettingsHubActivity activity;
public final String first;
    public final String second;

    public PlaylistUpdateAction(SettingsHubActivity activity, String first, String second, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        return ((PlaylistUpdateAction) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        PlaylistUpdateAction playlistUpdateAction = new PlaylistUpdateAction(this.activity, this.first, this.second, completion);
        playlistUpdateAction.value = value;
        return playlistUpdateAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object wrapFailure;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failure in the resume value is rethrown before the try, so it escapes the Result.
        AppHelpers.throwIfFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.value;
        try {
            EpgSourceRegistry companion = EpgSourceRegistry.Companion.getInstance(this.activity);
            // first and second are passed in that order, followed by null and true, and whatever
            // addOrUpdateSource returns becomes the success payload.
            wrapFailure = companion.addOrUpdateSource(this.first, this.second, null, true);
        } catch (Throwable th) {
            // Any Throwable from getInstance or addOrUpdateSource is wrapped here instead of being
            // thrown to the caller.
            wrapFailure = AppHelpers.wrapFailure(th);
        }
        return new Result(wrapFailure);
    }
}
