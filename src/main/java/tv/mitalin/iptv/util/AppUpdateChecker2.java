/*
 * Checks a server for an app update inside a coroutine and returns a Result holding either an
 * UpdateInfo or a wrapped failure. invokeSuspend reads the installed version name and code,
 * requests baseUrl + "/api/app-update" and parses its JSON. Only when that response is not
 * successful does it request baseUrl + "/downloads/apk-version.json" and parse that instead.
 * Fields the server leaves out fall back to the installed version or to fixed defaults, and the
 * chosen download URL must pass AppUpdateManager.isTrustedUrl or it is replaced by a fixed URL.
 * create builds a fresh instance from the same context and baseUrl, and invoke runs create and
 * then invokeSuspend.
 */
package tv.mitalin.iptv.util;

import android.content.Context;

import async.CoroutineScope;
import app.context.Continuation;
import app.coroutines.ArityLambda;
import app.coroutines.types.TwoArgFunction;
import http.HttpResponse;
import http.ResponseBody;
import app.model.Pair;
import app.model.Result;
import app.model.UnitObject;
import app.tasks.RequestBuilder;
import app.kotlin.AppHelpers;
import text.StringExtensions;
import text.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

public final class AppUpdateChecker2 extends ArityLambda implements TwoArgFunction {
    public Object scope;
    public final Context context;
    public final String baseUrl;

    public AppUpdateChecker2(Context context, String str, Continuation continuation) {
        // Arity 2 matches invoke, which takes the scope and the continuation.
        super(2, continuation);
        this.context = context;
        this.baseUrl = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // Each call returns a new instance carrying the same context and baseUrl, with scope set
        // to the given object, so the state of one run stays apart from another's.
        AppUpdateChecker2 appUpdateChecker2 = new AppUpdateChecker2(this.context, this.baseUrl, continuation);
        appUpdateChecker2.scope = obj;
        return appUpdateChecker2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Starts the body directly with UnitObject.INSTANCE as the resume value; the casts throw
        // ClassCastException if the arguments are of other types.
        return ((AppUpdateChecker2) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(UnitObject.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Sits outside the try, so a failed resume value is thrown rather than wrapped into the
        // returned Result.
        AppHelpers.throwIfFailure(result);
        Context context = this.context;
        String baseUrl = this.baseUrl;
        Object updateResult;
        try {
            // first is the installed version name and second its numeric code; both serve as
            // defaults when the server omits versionName or versionCode.
            Pair installedVersion = AppUpdateManager.INSTANCE.getCurrentVersion(context);
            String installedVersionName = (String) installedVersion.first;
            long installedVersionCode = ((Number) installedVersion.second).longValue();
            // Sent as the t query parameter together with the no-cache headers, so each check asks
            // for a fresh answer; the fallback request reuses the same value.
            long timestamp = System.currentTimeMillis();
            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.url(baseUrl + "/api/app-update?t=" + timestamp);
            requestBuilder.header("Cache-Control", "no-cache, no-store");
            requestBuilder.header("Pragma", "no-cache");
            requestBuilder.get();
            HttpResponse response = AppUpdateManager.INSTANCE.followRedirects(requestBuilder.build());
            // Stays null when the status is not successful, which is the only case that triggers
            // the fallback request below.
            UpdateInfo updateInfo = null;
            try {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body;
                    String bodyText = body != null ? body.string() : null;
                    // A null body is parsed as an empty string. A body that is not a JSON object
                    // throws here, and the throw reaches the outer catch, so a successful status
                    // with bad JSON becomes a failure and the fallback is not tried.
                    JsonObject json = JsonParser.parseString(bodyText == null ? "" : bodyText).getAsJsonObject();
                    JsonElement availableElement = json.get("available");
                    // A missing or JSON null field counts as false.
                    boolean available = availableElement != null && !availableElement.isJsonNull() && availableElement.getAsBoolean();
                    JsonElement versionNameElement = json.get("versionName");
                    String versionName = versionNameElement != null && !versionNameElement.isJsonNull() ? versionNameElement.getAsString() : null;
                    if (versionName == null) {
                        versionName = installedVersionName;
                    }
                    JsonElement versionCodeElement = json.get("versionCode");
                    // For example, a body of only {"available": true} yields the installed name
                    // and code as the server version.
                    long versionCode = versionCodeElement != null && !versionCodeElement.isJsonNull() ? versionCodeElement.getAsLong() : installedVersionCode;
                    // Prefer an allowed direct APK link, then the generic APK link, then the default download
                    JsonElement directApkUrlElement = json.get("directApkUrl");
                    String apkUrl = null;
                    if (directApkUrlElement != null && !directApkUrlElement.isJsonNull()) {
                        apkUrl = directApkUrlElement.getAsString();
                        // A blank or untrusted direct link is dropped, so the generic apkUrl is
                        // tried next.
                        if (apkUrl == null || StringUtils.isBlank(apkUrl) || !AppUpdateManager.INSTANCE.isTrustedUrl(apkUrl)) {
                            apkUrl = null;
                        }
                    }
                    if (apkUrl == null) {
                        JsonElement apkUrlElement = json.get("apkUrl");
                        if (apkUrlElement != null && !apkUrlElement.isJsonNull()) {
                            apkUrl = apkUrlElement.getAsString();
                            // Only blank values are dropped here; the trust check for this link
                            // comes below.
                            if (apkUrl == null || StringUtils.isBlank(apkUrl)) {
                                apkUrl = null;
                            }
                        }
                        if (apkUrl == null) {
                            apkUrl = "https://downloads.example/app-latest.apk";
                        }
                    }
                    // Checks whichever link was chosen, so an untrusted apkUrl is also replaced by
                    // the fixed URL.
                    String downloadUrl = AppUpdateManager.INSTANCE.isTrustedUrl(apkUrl) ? apkUrl : "https://downloads.example/app-latest.apk";
                    // Stays 0 when the field is absent.
                    long fileSizeBytes = 0L;
                    JsonElement fileSizeElement = json.get("fileSizeBytes");
                    if (fileSizeElement != null && !fileSizeElement.isJsonNull()) {
                        fileSizeBytes = fileSizeElement.getAsLong();
                    }
                    JsonElement updatedAtElement = json.get("updatedAt");
                    String updatedAt = updatedAtElement != null && !updatedAtElement.isJsonNull() ? updatedAtElement.getAsString() : null;
                    if (updatedAt == null) {
                        // Absent dates and notes become empty strings, so UpdateInfo receives no
                        // nulls for them.
                        updatedAt = "";
                    }
                    JsonElement releaseNotesElement = json.get("releaseNotes");
                    String releaseNotes = releaseNotesElement != null && !releaseNotesElement.isJsonNull() ? releaseNotesElement.getAsString() : null;
                    if (releaseNotes == null) {
                        releaseNotes = "";
                    }
                    String sha256 = null;
                    JsonElement sha256Element = json.get("sha256");
                    if (sha256Element != null && !sha256Element.isJsonNull()) {
                        String sha256Value = sha256Element.getAsString();
                        if (sha256Value != null) {
                            // Surrounding whitespace is trimmed; an absent hash becomes an empty
                            // string when UpdateInfo is built.
                            sha256 = StringExtensions.trim(sha256Value).toString();
                        }
                    }
                    // Argument order: availability, server name and code, installed name and code,
                    // download URL, size, date, notes, hash.
                    updateInfo = new UpdateInfo(available, versionName, versionCode, installedVersionName, installedVersionCode, downloadUrl, fileSizeBytes, updatedAt, releaseNotes, sha256 != null ? sha256 : "");
                }
            } catch (Throwable t) {
                // On any throwable the response and the throwable are passed to a_2.q and the
                // throwable is rethrown, so the close below runs only when no exception occurred.
                android.support.v4.media.session.a_2.q(response, t);
                throw t;
            }
            response.close();
            if (updateInfo == null) {
                // The update API did not answer successfully; fall back to the static version file
                RequestBuilder fallbackRequestBuilder = new RequestBuilder();
                fallbackRequestBuilder.url(baseUrl + "/downloads/apk-version.json?t=" + timestamp);
                fallbackRequestBuilder.header("Cache-Control", "no-cache, no-store");
                fallbackRequestBuilder.get();
                HttpResponse fallbackResponse = AppUpdateManager.INSTANCE.followRedirects(fallbackRequestBuilder.build());
                try {
                    if (!fallbackResponse.isSuccessful()) {
                        // For example, a 404 produces "Update server returned HTTP 404", which
                        // becomes the wrapped failure.
                        throw new IOException("Update server returned HTTP " + fallbackResponse.code);
                    }
                    ResponseBody body = fallbackResponse.body;
                    String bodyText = body != null ? body.string() : null;
                    JsonObject json = JsonParser.parseString(bodyText == null ? "" : bodyText).getAsJsonObject();
                    JsonElement versionNameElement = json.get("versionName");
                    String versionName = versionNameElement != null && !versionNameElement.isJsonNull() ? versionNameElement.getAsString() : null;
                    if (versionName == null) {
                        versionName = installedVersionName;
                    }
                    JsonElement versionCodeElement = json.get("versionCode");
                    long versionCode = versionCodeElement != null && !versionCodeElement.isJsonNull() ? versionCodeElement.getAsLong() : installedVersionCode;
                    JsonElement apkPathElement = json.get("apkPath");
                    String apkPath = apkPathElement != null && !apkPathElement.isJsonNull() ? apkPathElement.getAsString() : null;
                    if (apkPath == null) {
                        // Default relative path used when apkPath is absent.
                        apkPath = "/downloads/app-latest.apk";
                    }
                    if (!StringUtils.startsWith(apkPath, "http", false)) {
                        // A path not starting with "http" is resolved against baseUrl; for
                        // example, "/downloads/app-latest.apk" becomes baseUrl +
                        // "/downloads/app-latest.apk".
                        apkPath = baseUrl + apkPath;
                    }
                    String downloadUrl = AppUpdateManager.INSTANCE.isTrustedUrl(apkPath) ? apkPath : "https://downloads.example/app-latest.apk";
                    JsonElement updatedAtElement = json.get("updatedAt");
                    String updatedAt = updatedAtElement != null && !updatedAtElement.isJsonNull() ? updatedAtElement.getAsString() : null;
                    if (updatedAt == null) {
                        updatedAt = "";
                    }
                    JsonElement releaseNotesElement = json.get("releaseNotes");
                    String releaseNotes = releaseNotesElement != null && !releaseNotesElement.isJsonNull() ? releaseNotesElement.getAsString() : null;
                    if (releaseNotes == null) {
                        releaseNotes = "";
                    }
                    long fileSizeBytes = 0L;
                    JsonElement fileSizeElement = json.get("fileSizeBytes");
                    if (fileSizeElement != null && !fileSizeElement.isJsonNull()) {
                        fileSizeBytes = fileSizeElement.getAsLong();
                    }
                    String sha256 = null;
                    JsonElement sha256Element = json.get("sha256");
                    if (sha256Element != null && !sha256Element.isJsonNull()) {
                        String sha256Value = sha256Element.getAsString();
                        if (sha256Value != null) {
                            sha256 = StringExtensions.trim(sha256Value).toString();
                        }
                    }
                    // The static file is not checked for an availability field; this result is
                    // built with available set to true.
                    updateInfo = new UpdateInfo(true, versionName, versionCode, installedVersionName, installedVersionCode, downloadUrl, fileSizeBytes, updatedAt, releaseNotes, sha256 != null ? sha256 : "");
                } catch (Throwable t) {
                    android.support.v4.media.session.a_2.q(fallbackResponse, t);
                    throw t;
                }
                fallbackResponse.close();
            }
            updateResult = updateInfo;
        } catch (Throwable t) {
            // Any throwable from the requests or the parsing becomes a failure value instead of
            // propagating to the caller.
            updateResult = AppHelpers.wrapFailure(t);
        }
        return new Result(updateResult);
    }
}
