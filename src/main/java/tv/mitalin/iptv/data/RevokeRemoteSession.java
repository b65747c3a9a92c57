/*
 * Revokes the account's remote session by sending an authenticated DELETE to the API's
 * /api/auth/sessions endpoint with OkHttp, running straight through without suspending. Success
 * yields Unit; a non-success status or any other error is thrown to the caller unchanged, checked
 * exceptions included.
 */
package tv.mitalin.iptv.data;

import java.io.IOException;

public final class RevokeRemoteSession extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2 {

    public final AccountApiClient apiClient;

    public final String token;

    public RevokeRemoteSession(AccountApiClient apiClient, String token, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.apiClient = apiClient;
        this.token = token;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        return new RevokeRemoteSession(this.apiClient, this.token, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // invoke discards what invokeSuspend returns and always hands back Unit, which is also the
        // only value invokeSuspend returns.
        RevokeRemoteSession revokeRemoteSession = (RevokeRemoteSession) create(obj, (kotlin.coroutines.Continuation) obj2);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        revokeRemoteSession.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            kotlin.ResultKt.throwOnFailure(obj);
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
            AccountApiClient apiClient = this.apiClient;
            builder.url(apiClient.baseUrl.concat("/api/auth/sessions"));
            // token must be non-null: String.concat throws NullPointerException on null, and that
            // is rethrown like any other failure.
            builder.header("Authorization", "Bearer ".concat(this.token));
            builder.delete();
            okhttp3.Response response = apiClient.httpClient.newCall(builder.build()).execute();

            // On failure closeFinally closes the response before the exception propagates; on
            // success the response is closed directly.
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("Could not revoke the remote session.");
                }
            } catch (Throwable exception) {
                kotlin.io.CloseableKt.closeFinally(response, exception);
                throw exception;
            }
            response.close();
            return kotlin.Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
