/*
 * Resumes AccountApiClient.fetchProfiles, holding the last resumed value and a step number.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PortalLoadContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final AccountApiClient api;

    public PortalLoadContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.api = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        // fetchProfiles gets null for its first argument and this frame as its continuation.
        return this.api.fetchProfiles(null, this);
    }
}
