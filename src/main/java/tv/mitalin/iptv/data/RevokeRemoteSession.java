package tv.mitalin.iptv.data;

import java.io.IOException;

/**
 * Calls /api/auth/sessions with the bearer token. invoke discards the result and always returns
 * unit, but exceptions still propagate.
 */
public final class RevokeRemoteSession extends T0.i_2 implements a1.p_2 {

    public final AccountApiClient apiClient;

    public final String token;

    public RevokeRemoteSession(AccountApiClient apiClient, String token, R0.d_2 continuation) {
        super(2, continuation);
        this.apiClient = apiClient;
        this.token = token;
    }

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 continuation) {
        return new RevokeRemoteSession(this.apiClient, this.token, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        RevokeRemoteSession revokeRemoteSession = (RevokeRemoteSession) create((j1.B_2) obj, (R0.d_2) obj2);
        N0.n_2 unit = N0.n_2.a;
        revokeRemoteSession.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            S0.a_2 coroutineSuspended = S0.a_2.COROUTINE_SUSPENDED;
            B1.m_2.Q(obj);
            C.e_2 builder = new C.e_2();
            AccountApiClient apiClient = this.apiClient;
            builder.k(apiClient.baseUrl.concat("/api/auth/sessions"));
            builder.f("Authorization", "Bearer ".concat(this.token));
            C.e_2.d(builder);
            t1.I_2 response = apiClient.apiClient.b(builder.b()).f();

            try {
                // A non-success status raises IOException. The response goes with the exception to
                // q before rethrow, and close runs only on success.
                if (!response.e()) {
                    throw new IOException("Could not revoke the remote session.");
                }
            } catch (Throwable exception) {
                android.support.v4.media.session.a_2.q(response, exception);
                throw exception;
            }
            response.close();
            return N0.n_2.a;
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException leave invokeSuspend as they are, without
            // being wrapped.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site. The erased cast never fails, so the
        // original throwable is thrown.
        throw (T) thrown;
    }
}
