/*
 * Continuation state for LocalStoreRegistry.clearStores. On resume it records the value, sets the
 * sign bit of flags and calls clearStores again. A suspension marker comes back unchanged, and any
 * other return is wrapped in a Result.
 */
package tv.mitalin.iptv.data;

import app.coroutines.ContextContinuation;
import app.model.Result;
import app.continuation.CoroutineSingletons;

public final class ResultWrappingContinuation extends ContextContinuation {
    public final LocalStoreRegistry registry;
    public int flags;
    public Object value;

    public ResultWrappingContinuation(LocalStoreRegistry localStoreRegistry, ContextContinuation continuation) {
        super(continuation);
        this.registry = localStoreRegistry;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        Object clearStores = this.registry.clearStores(null, this);
        // The marker is returned unwrapped so the caller can still see that the call suspended.
        if (clearStores == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return clearStores;
        }
        return new Result(clearStores);
    }
}
