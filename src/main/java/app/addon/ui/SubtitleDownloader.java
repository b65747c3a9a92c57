package app.addon.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import tv.mitalin.iptv.addon.AddonSubtitle;
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity;

/**
 * Downloads the subtitle into the cache directory and returns the file. It returns null when the
 * response is unsuccessful, the body is missing, or anything throws.
 */
public final class SubtitleDownloader extends T0.i_2 implements a1.p_2 {
    public final AddonSubtitle $subtitle;
    public final AddonStreamsActivity this$0;

    public SubtitleDownloader(AddonStreamsActivity addonStreamsActivity, AddonSubtitle addonSubtitle, R0.d_2 continuation) {
        super(2, continuation);
        this.this$0 = addonStreamsActivity;
        this.$subtitle = addonSubtitle;
    }

    @Override
    public final R0.d_2 create(Object value, R0.d_2 continuation) {
        return new SubtitleDownloader(this.this$0, this.$subtitle, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SubtitleDownloader) create((j1.B_2) scope, (R0.d_2) completion)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        S0.a_2 coroutine_suspended = S0.a_2.COROUTINE_SUSPENDED;
        B1.m_2.Q($result);
        Object outcome;
        try {
            C.e_2 it = new C.e_2();
            it.k(this.$subtitle.getUrl());
            it.f("User-Agent", "Mozilla/5.0 (Linux; Android TV) ExamplePlayer/0.10.1");
            t1.E_2 request = it.b();
            t1.B_2 builder = new t1.B_2();
            TimeUnit unit = TimeUnit.SECONDS;
            // Limits are 8 s and 10 s, so a stalled server cannot hang the download indefinitely.
            builder.c(8L, unit);
            builder.e(10L, unit);
            t1.I_2 response = new t1.C_2(builder).b(request).f();
            File outFile = null;
            try {
                if (response.e()) {
                    t1.K_2 responseBody = response.k_2;
                    if (responseBody != null) {
                        String url = this.$subtitle.getUrl();
                        String path = i1.k.b1(url, '?', url);
                        String subtitleExtension = i1.k.Z0(path, '.', path);
                        // Unknown extensions fall back to SubRip
                        if (!O0.m_2.W(new String[]{"srt", "vtt", "ass", "ssa"}).contains(subtitleExtension)) {
                            subtitleExtension = "srt";
                        }
                        // Files go under the app cache in one subdirectory, which mkdirs creates
                        // on first use.
                        File subDir = new File(this.this$0.getCacheDir(), "external_subtitles");
                        subDir.mkdirs();
                        // The millisecond timestamp keeps a new download from overwriting an
                        // earlier file.
                        outFile = new File(subDir, "external_sub_" + System.currentTimeMillis() + "." + subtitleExtension);
                        InputStream input = responseBody.b();
                        try {
                            FileOutputStream output = new FileOutputStream(outFile);
                            try {
                                a.a_2.n(input, output, 8192);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } catch (Throwable th2) {
                                    android.support.v4.media.session.a_2.q(output, th);
                                    throw th2;
                                }
                            }
                            output.close();
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                android.support.v4.media.session.a_2.q(input, th);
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
                    android.support.v4.media.session.a_2.q(response, th);
                    throw th2;
                }
            }
            // The response is closed only after the body has been copied and both streams are
            // closed.
            response.close();
            outcome = outFile;
        } catch (Throwable th) {
            // Any throwable from request, copy or close is caught here, so this method never
            // throws.
            outcome = B1.m_2.n(th);
        }
        // A caught failure and a missing file both come out as null, so callers cannot tell them
        // apart.
        return (File) (outcome instanceof N0.g_2 ? null : outcome);
    }
}
