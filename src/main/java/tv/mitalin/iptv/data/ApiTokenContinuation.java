/*
 * Continuation for AccountApiClient.redeemCode: resuming stores the incoming result, sets the top
 * bit of state and calls redeemCode again with null arguments and this continuation.
 */
package tv.mitalin.iptv.data;

public final class ApiTokenContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public AccountApiClient client;
    public String code;
    public Object result;
    public int state;
    public final AccountApiClient apiClient;

    public ApiTokenContinuation(AccountApiClient apiClient, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.apiClient = apiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        this.state |= Integer.MIN_VALUE;
        return apiClient.redeemCode(null, null, this);
    }
}
