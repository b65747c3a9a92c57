/*
 * Fetches the initial configuration from the account API as a two-argument suspend lambda. invoke
 * makes a fresh instance through create, which stores the first argument as etag, then runs
 * invokeSuspend at once. That method passes baseUrl plus the endpoint and an Authorization value
 * of "Bearer " plus token to the builder. When etag is set it also passes an If-Config-Revision
 * value, then sends the request through the client's apiClient. A 304 gives null; any other
 * response goes to AccountApiClient.parseResponse, and failures are rethrown unchanged.
 */
package tv.mitalin.iptv.data;

import N0.Unit;
import R0.Continuation;
import T0.SuspendLambda;

import java.net.URLEncoder;

public final class InitialConfigFetcher extends SuspendLambda implements a1.p_2 {
    public final AccountApiClient api;
    public final String token;
    public final String view;
    /**
     * Set only in create from the first argument. invoke casts that argument to String, so etag is
     * a revision string or null.
     */
    public Object etag;

    public InitialConfigFetcher(Continuation continuation, String str, String token, AccountApiClient accountApiClient) {
        // The arity of 2 matches the two arguments that invoke receives.
        super(2, continuation);
        this.view = str;
        this.api = accountApiClient;
        this.token = token;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Each call builds a new instance, so one call's etag is never seen by another.
        return ((InitialConfigFetcher) create((String) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object p1, Continuation p2) {
        String view = this.view;
        var api = this.api;
        String token = this.token;
        var initialConfigClient = new InitialConfigFetcher(p2, view, token, api);
        initialConfigClient.etag = p1;
        return initialConfigClient;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            B1.m_2.Q(obj);
            String eTag = (String) this.etag;
            String str = this.view;
            // A null view gives an empty suffix and the endpoint /api/config/initial. Otherwise
            // URLEncoder turns "kids tv" into "kids+tv" before it goes to t0.a_2.y with "?view=".
            String viewQuery = str == null ? "" : t0.a_2.y("?view=", URLEncoder.encode(str, "UTF-8"));
            String endpoint = "/api/config/initial" + viewQuery;
            var requestBuilder = new C.e_2();
            String baseUrl = this.api.baseUrl;
            requestBuilder.k(baseUrl + endpoint);
            requestBuilder.f("Authorization", "Bearer " + this.token);
            requestBuilder.e();
            // The revision is passed only when invoke got a non-null etag.
            if (eTag != null) {
                requestBuilder.f("If-Config-Revision", eTag);
            }
            t1.E_2 request = requestBuilder.b();
            t1.I_2 httpResponse = this.api.apiClient.b(request).f();
            // 304: the config revision sent is still current.
            if (httpResponse.h == 304) {
                // Closed here because on this path the response never reaches parseResponse.
                httpResponse.close();
                return null;
            }
            return AccountApiClient.parseResponse(httpResponse);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
