/*
 * Continuation state for AccountApiClient.applyEpg. On resume it stores the result, sets the sign
 * bit of flags (2 becomes 0x80000002) and calls applyEpg again with nulls and itself.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchContinuation extends ContinuationImpl {
    public Object result;
    public int flags;
    public final AccountApiClient owner;

    public FetchContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.owner = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.result = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.applyEpg(null, null, this);
    }
}
