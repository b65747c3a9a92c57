/*
 * Continuation state for AccountApiClient.deleteAccountWithLink. On resume it stores the value,
 * sets the sign bit of flags and calls that method again with three nulls and itself.
 */
package tv.mitalin.iptv.data;

import app.coroutines.ContextContinuation;

public final class DownloadContinuation extends ContextContinuation {
    public Object value;
    public int flags;
    public final AccountApiClient owner;

    public DownloadContinuation(AccountApiClient accountApiClient, ContextContinuation continuation) {
        super(continuation);
        this.owner = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object data) {
        this.value = data;
        this.flags |= Integer.MIN_VALUE;
        return this.owner.deleteAccountWithLink(null, null, null, this);
    }
}
