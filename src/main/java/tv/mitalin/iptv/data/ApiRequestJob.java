/*
 * Coroutine body that sends one GET request to the account API and passes the response to
 * AccountApiClient.parseResponse. The URL is the client's baseUrl followed directly by path. Two
 * optional headers carry the device link secret and a bearer token. Requests for config, playlist
 * credentials and state go through a client rebuilt with a 20 second timeout, and every other path
 * uses apiClient as it is.
 */
package tv.mitalin.iptv.data;

import java.util.concurrent.TimeUnit;

import app.ui.LayoutFactory;
import app.context.Continuation;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import app.kotlin.AppHelpers;
import http.HttpClient;
import http.HttpClientBuilder;
import app.model.UnitObject;
import app.tasks.RequestBuilder;
import scopes.CoroutineScope;
import app.continuation.CoroutineSingletons;
import text.StringUtils2;

public final class ApiRequestJob extends ArityLambda implements TwoArgFunction {
    public final AccountApiClient client;
    public final String deviceLinkSecret;
    public final String token;
    public final String path;

    public ApiRequestJob(Continuation continuation, String str, String str2, String str3, AccountApiClient accountApiClient) {
        super(2, continuation);
        this.client = accountApiClient;
        this.path = str;
        this.deviceLinkSecret = str2;
        this.token = str3;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        AppHelpers.throwIfFailure(obj);
        RequestBuilder build = new RequestBuilder();
        AccountApiClient accountApiClient = this.client;
        // No separator is inserted, so a base of host joined with /api/state gives host/api/state;
        // path must carry its own leading slash.
        StringBuilder sb = LayoutFactory.newBuilder(accountApiClient.baseUrl);
        String path = this.path;
        build.url(sb.append(path).toString());
        build.get();
        String str = this.deviceLinkSecret;
        // Each header is added only when its value is non-null, so a request can go out with
        // neither.
        if (str != null) {
            build.header("X-Device-Link-Secret", str);
        }
        String str2 = this.token;
        if (str2 != null) {
            // A token abc is sent as Authorization: Bearer abc.
            build.header("Authorization", "Bearer ".concat(str2));
        }
        // Config and credentials match by prefix, so /api/config/x also gets the longer timeout,
        // while state needs an exact match of /api/state.
        boolean isConfig = StringUtils2.startsWith(path, "/api/config", false);
        HttpClient httpClient = accountApiClient.apiClient;
        // config, credentials and state requests get a client with a 20 second timeout
        if (isConfig || StringUtils2.startsWith(path, "/api/playlists/credentials", false) || path.equals("/api/state")) {
            HttpClientBuilder a = httpClient.newBuilder();
            a.timeout(20L, TimeUnit.SECONDS);
            // The rebuilt client is used only for this call; the apiClient field is not
            // reassigned.
            httpClient = new HttpClient(a);
        }
        return AccountApiClient.parseResponse(httpClient.newCall(build.build()).execute());
    }

    @Override
    public final Continuation create(Object data, Continuation context) {
        String str = this.deviceLinkSecret;
        String str2 = this.token;
        AccountApiClient accountApiClient = this.client;
        // create copies the client, path, secret and token into the new job and ignores data.
        return new ApiRequestJob(context, this.path, str, str2, accountApiClient);
    }

    @Override
    public final Object invoke(Object data, Object data2) {
        return ((ApiRequestJob) create((CoroutineScope) data, (Continuation) data2)).invokeSuspend(UnitObject.INSTANCE);
    }
}
