/*
 * Saves the state of AccountApiClient.pollDeviceLinkToken between suspensions, including username,
 * password, token and the latest response. invokeSuspend re-enters that method.
 */
package tv.mitalin.iptv.data;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PortalAuthContinuation extends ContinuationImpl {
    public Object result;
    public Object response;
    public int state;
    public String username;
    public String password;
    public String token;
    public final AccountApiClient api;

    public PortalAuthContinuation(AccountApiClient accountApiClient, ContinuationImpl continuation) {
        super(continuation);
        this.api = accountApiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // The resumed value goes into response while result is left untouched. The sign bit then
        // marks the resumption.
        this.response = obj;
        this.state |= Integer.MIN_VALUE;
        return this.api.pollDeviceLinkToken(null, null, this);
    }
}
