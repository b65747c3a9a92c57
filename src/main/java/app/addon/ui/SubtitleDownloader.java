/*
 * Coroutine body that downloads one external subtitle over HTTP with OkHttp and saves it under the
 * activity's cache directory, returning the saved File or null. The blocking call runs directly in
 * the body, so the caller's dispatcher decides which thread does the network and disk work. Any
 * throwable inside the download is caught and mapped to null, and a non-success response or
 * missing body also gives null.
 */
package app.addon.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import tv.mitalin.iptv.addon.AddonSubtitle;
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity;

public final class SubtitleDownloader extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final AddonSubtitle $subtitle;
    public final AddonStreamsActivity this$0;

    public SubtitleDownloader(AddonStreamsActivity addonStreamsActivity, AddonSubtitle addonSubtitle, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.this$0 = addonStreamsActivity;
        this.$subtitle = addonSubtitle;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation continuation) {
        return new SubtitleDownloader(this.this$0, this.$subtitle, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SubtitleDownloader) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        kotlin.ResultKt.throwOnFailure($result);
        Object outcome;
        try {
            // The request carries a fixed User-Agent header.
            okhttp3.Request.Builder it = new okhttp3.Request.Builder();
            it.url(this.$subtitle.getUrl());
            it.header("User-Agent", "Mozilla/5.0 (Linux; Android TV) ExamplePlayer/0.10.1");
            okhttp3.Request request = it.build();
            // A new client is built per download, with an 8 second connect timeout and a 10 second
            // read timeout.
            okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            builder.connectTimeout(8L, unit);
            builder.readTimeout(10L, unit);
            okhttp3.Response response = new okhttp3.OkHttpClient(builder).newCall(request).execute();
            File outFile = null;
            try {
                if (response.isSuccessful()) {
                    okhttp3.ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String url = this.$subtitle.getUrl();
                        // The extension comes from the URL with its query string removed, e.g. a
                        // path ending "sub.en.vtt?x=1" gives "vtt"; a path with no dot yields the
                        // whole path, which then fails the check below.
                        String path = kotlin.text.StringsKt.substringBefore(url, '?', url);
                        String subtitleExtension = kotlin.text.StringsKt.substringAfterLast(path, '.', path);
                        // Unknown extensions fall back to SubRip
                        if (!java.util.Arrays.asList("srt", "vtt", "ass", "ssa").contains(subtitleExtension)) {
                            subtitleExtension = "srt";
                        }
                        File subDir = new File(this.this$0.getCacheDir(), "external_subtitles");
                        subDir.mkdirs();
                        // The millisecond timestamp gives each download its own file name unless
                        // two start in the same millisecond.
                        outFile = new File(subDir, "external_sub_" + System.currentTimeMillis() + "." + subtitleExtension);
                        InputStream input = responseBody.byteStream();
                        try {
                            FileOutputStream output = new FileOutputStream(outFile);
                            try {
                                // Streams the body into the file through an 8 KB buffer; the
                                // nested handlers close output, input and response on failure,
                                // rethrowing the first error with later close errors attached.
                                kotlin.io.ByteStreamsKt.copyTo(input, output, 8192);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    kotlin.io.CloseableKt.closeFinally(output, th);
                                    throw th2;
                                }
                            }
                            output.close();
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                kotlin.io.CloseableKt.closeFinally(input, th);
                                throw th2;
                            }
                        }
                        input.close();
                    }
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    kotlin.io.CloseableKt.closeFinally(response, th);
                    throw th2;
                }
            }
            response.close();
            // outFile stays null when the response is not successful or has no body, so those
            // cases return null without throwing.
            outcome = outFile;
        } catch (Throwable th) {
            // Network, I/O and other errors become a Result failure, which the last line maps to
            // null, so download errors reach the caller as null.
            outcome = kotlin.ResultKt.createFailure(th);
        }
        return (File) (outcome instanceof kotlin.Result.Failure ? null : outcome);
    }
}
