package tv.mitalin.iptv.data;

import java.util.concurrent.TimeUnit;

/**
 * Coroutine body that sends one API request and returns whatever parseResponse makes of the
 * response. create copies endpoint, body, token and client, so each run starts from the same
 * inputs.
 */
public final class ApiRequestSender extends T0.i_2 implements a1.p_2 {
    public final String endpoint;
    public final String body;
    public final AccountApiClient apiClient;
    public final String token;

    public ApiRequestSender(R0.d_2 continuation, String endpoint, String body, String token, AccountApiClient apiClient) {
        super(2, continuation);
        this.endpoint = endpoint;
        this.body = body;
        this.apiClient = apiClient;
        this.token = token;
    }

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 continuation) {
        AccountApiClient client = this.apiClient;
        String token = this.token;
        return new ApiRequestSender(continuation, this.endpoint, this.body, token, client);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ApiRequestSender) create((j1.B_2) obj, (R0.d_2) obj2)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        S0.a_2 coroutineSuspended = S0.a_2.COROUTINE_SUSPENDED;

        B1.m_2.Q(obj);
        N0.f_2 encodedBody;
        // Only device-catalogue skips encodeBody. It is sent as a plain body with the flag false,
        // so it never gets a Content-Encoding header.
        if (!(endpoint.equals("/api/playlists/device-catalogue"))) {
            ChannelHelper helper = AccountApiClient.sharedHelper;
            encodedBody = helper.encodeBody(this.body);
        } else {
            t1.F_2 requestBody = t1.b_2.c(this.body, apiClient.requestMediaType);
            encodedBody = new N0.f_2(requestBody, Boolean.FALSE);
        }
        t1.G_2 encoded = (t1.G_2) encodedBody.e;
        // The pair's second value alone decides whether the gzip header is added, so it must match
        // how the first value was encoded.
        boolean gzipped = (Boolean) encodedBody.f;
        C.e_2 requestBuilder = new C.e_2();
        requestBuilder.k(apiClient.baseUrl.concat(this.endpoint));
        requestBuilder.h(encoded);
        if (gzipped) {
            requestBuilder.f("Content-Encoding", "gzip");
        }
        String token = this.token;
        if (token != null) {
            requestBuilder.f("Authorization", "Bearer ".concat(token));
        }
        // The parental grant header goes only to trakt/device, and is left out when
        // IptvSettings.lastErrorMessage is null.
        if (endpoint.equals("/api/trakt/device")) {
            String grant = IptvSettings.lastErrorMessage;
            if (grant != null) {
                requestBuilder.f("X-Parental-Grant", grant);
            }
        }
        // Slow endpoints get a client with a longer read timeout.
        t1.C_2 httpClient;
        // A separate client is derived from the shared one, so the 45-second setting never changes
        // the client used by every other endpoint.
        if (i1.s_2.p0(this.endpoint, "/api/account-sync/", false) || (this.endpoint.equals("/api/epg/apply"))
                || this.endpoint.equals("/api/playlists/device-catalogue")
                || this.endpoint.equals("/api/trakt/device")) {
            t1.B_2 builder = apiClient.apiClient.a();
            builder.b(45L, TimeUnit.SECONDS);
            httpClient = new t1.C_2(builder);
        } else {
            httpClient = apiClient.apiClient;
        }

        // This call blocks until the response arrives.
        t1.I_2 response = httpClient.b(requestBuilder.b()).f();
        return AccountApiClient.parseResponse(response);
    }
}
