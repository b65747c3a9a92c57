/*
 * Resumes AccountApiClient.resolveChannels, holding the last resumed value and a step number.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PortalSyncContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final AccountApiClient api;

    public PortalSyncContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.api = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The lower bits keep the step to continue from, and the sign bit flags that this is a
        // resume.
        this.state |= Integer.MIN_VALUE;
        return this.api.resolveChannels(null, null, null, this);
    }
}
