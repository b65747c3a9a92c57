/*
 * Continuation state for AccountApiClient.fetchAccount. On resume it records the value, sets the
 * sign bit of flags and calls fetchAccount again, which may throw IOException.
 */
package tv.mitalin.iptv.data;

import java.io.IOException;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class LoadContinuation extends ContinuationImpl {
    public Object value;
    public int flags;
    public final AccountApiClient owner;

    public LoadContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.owner = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object data) throws IOException {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.fetchAccount(null, this);
    }
}
