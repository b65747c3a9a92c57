/*
 * Continuation that resumes AppUpdateManager.lookup by storing the resume value, marking label and
 * calling lookup again with itself. It passes the suspension marker back unchanged and wraps any
 * other result in Result.
 */
package tv.mitalin.iptv.util;

import app.continuation.CoroutineSingletons;
import app.coroutines.ContextContinuation;
import app.model.Result;

public final class LookupContinuation extends ContextContinuation {
    public Object result;
    public int label;
    public final AppUpdateManager owner;

    public LookupContinuation(AppUpdateManager appUpdateManager, ContextContinuation continuation) {
        super(continuation);
        this.owner = appUpdateManager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // ORing in 0x80000000 sets only the top bit and keeps the lower bits of label as they
        // were.
        this.label |= 0x80000000;
        Object lookupResult = this.owner.lookup(null, null, this);
        if (lookupResult == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return lookupResult;
        }
        return new Result(lookupResult);
    }
}
