/*
 * Sends one request to the account API from a coroutine body that runs straight through: it
 * encodes the body, adds headers, picks an HTTP client and returns what
 * AccountApiClient.parseResponse makes of the response. create copies the endpoint, body, token
 * and client into a fresh instance, and invoke runs that instance with Unit.
 */
package tv.mitalin.iptv.data;

import java.util.concurrent.TimeUnit;

public final class ApiRequestSender extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2 {
    public final String endpoint;
    public final String body;
    public final AccountApiClient apiClient;
    public final String token;

    public ApiRequestSender(kotlin.coroutines.Continuation continuation, String endpoint, String body, String token, AccountApiClient apiClient) {
        super(2, continuation);
        this.endpoint = endpoint;
        this.body = body;
        this.apiClient = apiClient;
        this.token = token;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        AccountApiClient client = this.apiClient;
        String token = this.token;
        return new ApiRequestSender(continuation, this.endpoint, this.body, token, client);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ApiRequestSender) create((kotlinx.coroutines.CoroutineScope) obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.coroutines.intrinsics.CoroutineSingletons coroutineSuspended = kotlin.coroutines.intrinsics.CoroutineSingletons.COROUTINE_SUSPENDED;

        // A failed result passed in is rethrown here, before any request work starts.
        kotlin.ResultKt.throwOnFailure(obj);
        kotlin.Pair encodedBody;
        // The device-catalogue endpoint builds its body from apiClient.requestMediaType and pairs
        // it with false, so it never gets a gzip header; every other endpoint uses the pair from
        // ChannelHelper.encodeBody, whose second element decides whether Content-Encoding is set.
        if (!(endpoint.equals("/api/playlists/device-catalogue"))) {
            ChannelHelper helper = AccountApiClient.sharedHelper;
            encodedBody = helper.encodeBody(this.body);
        } else {
            okhttp3.RequestBody requestBody = t1.b_2.c(this.body, apiClient.requestMediaType);
            encodedBody = new kotlin.Pair(requestBody, Boolean.FALSE);
        }
        t1.G_2 encoded = (t1.G_2) encodedBody.e;
        boolean gzipped = (Boolean) encodedBody.f;
        C.e_2 requestBuilder = new C.e_2();
        requestBuilder.k(apiClient.baseUrl.concat(this.endpoint));
        requestBuilder.h(encoded);
        if (gzipped) {
            requestBuilder.f("Content-Encoding", "gzip");
        }
        // A null token sends no Authorization header; otherwise the header is "Bearer " followed
        // by the token.
        String token = this.token;
        if (token != null) {
            requestBuilder.f("Authorization", "Bearer ".concat(token));
        }
        // Only the trakt device call carries X-Parental-Grant, and only when
        // IptvSettings.lastErrorMessage is non-null.
        if (endpoint.equals("/api/trakt/device")) {
            String grant = IptvSettings.lastErrorMessage;
            if (grant != null) {
                requestBuilder.f("X-Parental-Grant", grant);
            }
        }
        // Slow endpoints get a client with a longer read timeout.
        okhttp3.OkHttpClient httpClient;
        // For these four endpoint checks a new client is built from apiClient.apiClient with a
        // 45-second setting on every call; any other endpoint reuses the shared client unchanged.
        if (i1.s_2.p0(this.endpoint, "/api/account-sync/", false) || (this.endpoint.equals("/api/epg/apply"))
                || this.endpoint.equals("/api/playlists/device-catalogue")
                || this.endpoint.equals("/api/trakt/device")) {
            okhttp3.OkHttpClient.Builder builder = apiClient.apiClient.a();
            builder.b(45L, TimeUnit.SECONDS);
            httpClient = new okhttp3.OkHttpClient(builder);
        } else {
            httpClient = apiClient.apiClient;
        }

        okhttp3.Response response = httpClient.b(requestBuilder.b()).f();
        return AccountApiClient.parseResponse(response);
    }
}
