/*
 * Continuation state for AccountApiClient.startDeviceLink. On resume it stores the value, sets the
 * sign bit of flags and calls startDeviceLink again, which may throw ApiException.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RequestContinuation extends ContinuationImpl {
    public Object value;
    public int flags;
    public final AccountApiClient owner;

    public RequestContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.owner = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object data) throws ApiException {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.startDeviceLink(this);
    }
}
