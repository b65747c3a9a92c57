/*
 * Coroutine body that updates one source in the activity's EpgSourceRegistry and reports success
 * as Unit or any error as a failure, both wrapped in a Result.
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

/** Updates a source off the main thread. */
public final class RepositoryUpdateAction extends ArityLambda implements TwoArgFunction {
    public Object value;
    public final SettingsHubActivity activity;
    public final int index;
    public final String first;
    public final String second;
    public final String third;

    /**
     * The constructor takes the three strings before the index, but updateSource receives them as
     * first, index, second, third, so keep both orders in mind when changing either signature.
     */
    public RepositoryUpdateAction(SettingsHubActivity activity, String first, String second, String third, int index, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.third = third;
        this.index = index;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        return ((RepositoryUpdateAction) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // The new instance keeps every captured field and also records the scope in value.
        RepositoryUpdateAction repositoryUpdateAction = new RepositoryUpdateAction(this.activity, this.first, this.second, this.third, this.index, completion);
        repositoryUpdateAction.value = value;
        return repositoryUpdateAction;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object wrapFailure;
        Object suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume value is rethrown outside the try, so that error is not wrapped into the
        // Result.
        AppHelpers.throwIfFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.value;
        try {
            EpgSourceRegistry companion = EpgSourceRegistry.Companion.getInstance(this.activity);
            // The registry is looked up inside the try, so a failure to get it is reported the
            // same way as a failed update.
            companion.updateSource(this.first, this.index, this.second, this.third);
            wrapFailure = UnitObject.INSTANCE;
        } catch (Throwable th) {
            // The wrapped Throwable becomes the Result's payload in place of Unit.
            wrapFailure = AppHelpers.wrapFailure(th);
        }
        return new Result(wrapFailure);
    }
}
