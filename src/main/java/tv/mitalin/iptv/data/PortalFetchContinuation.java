/*
 * Resumes AccountApiClient.fetchPlaylistCredentials, keeping only the last resumed value and the
 * step number.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PortalFetchContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final AccountApiClient api;

    public PortalFetchContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.api = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit is added on top of the saved step, so both travel in one int.
        this.state |= Integer.MIN_VALUE;
        return this.api.fetchPlaylistCredentials(null, null, this);
    }
}
