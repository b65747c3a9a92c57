/*
 * Continuation state for AccountApiClient.deleteAccountWithPassword. On resume it keeps the value,
 * sets the sign bit of flags and re-enters that method with two nulls and itself.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class FetchSecondaryContinuation extends ContinuationImpl {
    public Object value;
    public int flags;
    public final AccountApiClient owner;

    public FetchSecondaryContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.owner = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.deleteAccountWithPassword(null, null, this);
    }
}
