/*
 * Continuation for AccountApiClient.signIn: on resumption it stores the incoming result, sets the
 * top bit of flags and re-enters signIn with null arguments and itself.
 */
package tv.mitalin.iptv.data;

public final class ApiYContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    /**
     * None of these fields is written in this class; only result and flags change here.
     */
    public Object firstResult;
    public Object secondResult;
    public String name;
    public String code;
    public String value;
    public String token;
    public int step;
    public boolean done;
    public Object result;
    public int flags;
    public final AccountApiClient apiClient;

    public ApiYContinuation(AccountApiClient apiClient, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.apiClient = apiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        flags |= Integer.MIN_VALUE;
        return apiClient.signIn(null, null, this);
    }
}
