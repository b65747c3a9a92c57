/*
 * Coroutine body that fetches series details from one provider for a given index. It turns any
 * thrown error into a null result, so a caller can run several fetches and treat the failed ones
 * as missing data.
 */
package app.vod;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.XtreamClient;

public final class ProviderFetchLambda extends SuspendLambda implements Function2 {
    public final int $index;
    public final XtreamClient $provider;
    public Object scope;

    public ProviderFetchLambda(XtreamClient $provider, int $index, Continuation $completion) {
        super(2, $completion);
        this.$provider = $provider;
        this.$index = $index;
    }

    @Override
    public final Continuation create(Object value, Continuation $completion) {
        ProviderFetchLambda anon = new ProviderFetchLambda(this.$provider, this.$index, $completion);
        // The scope passed at start is kept on the new instance, because invokeSuspend reads it
        // from there.
        anon.scope = value;
        return anon;
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        return ((ProviderFetchLambda) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object result;
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        kotlin.ResultKt.throwOnFailure(obj);
        CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        try {
            // Throwable is caught, not just Exception, so an error of any kind is wrapped as a
            // failure instead of escaping.
            result = this.$provider.getSeriesDetails(this.$index);
        } catch (Throwable th) {
            result = kotlin.ResultKt.createFailure(th);
        }
        // A failed fetch yields null
        if (result instanceof Result.Failure) {
            result = null;
        }
        // Example: a provider that throws for index 3 gives null, and one that succeeds gives its
        // details unchanged.
        return result;
    }
}
