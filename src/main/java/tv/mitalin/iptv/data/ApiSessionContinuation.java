/*
 * Continuation for AccountApiClient.pushLibraryState: on resumption it records the incoming result
 * and re-enters that method with null arguments and itself as the continuation.
 */
package tv.mitalin.iptv.data;

public final class ApiSessionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int flags;
    public final AccountApiClient apiClient;

    public ApiSessionContinuation(AccountApiClient apiClient, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.apiClient = apiClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // The top bit of flags marks this frame as resumed.
        flags |= Integer.MIN_VALUE;
        return apiClient.pushLibraryState(null, null, null, null, null, null, this);
    }
}
