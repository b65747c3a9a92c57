/*
 * Downloads a Google Drive file's content by ID as a coroutine body and parses it with the backup
 * manager's JSON reader, returning the outcome wrapped in N0.h_2. Every failure, from the ID check
 * through HTTP errors and parsing, is caught and turned into the result value instead of being
 * thrown.
 */
package tv.mitalin.iptv.data;

import java.io.IOException;
import java.io.InputStream;

public final class DriveFileDownload extends T0.i_2 implements a1.p_2 {
    public Object scope;
    public final String fileId;
    public final DriveBackupStore store;

    public DriveFileDownload(R0.d_2 continuation, String fileId, DriveBackupStore store) {
        super(2, continuation);
        this.fileId = fileId;
        this.store = store;
    }

    @Override
    public final R0.d_2 create(Object obj, R0.d_2 continuation) {
        final DriveFileDownload driveFileDownload;
        driveFileDownload = new DriveFileDownload(continuation, fileId, store);
        driveFileDownload.scope = obj;
        return driveFileDownload;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((DriveFileDownload) create((j1.B_2) obj, (R0.d_2) obj2)).invokeSuspend(N0.n_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        S0.a_2 coroutineSuspended = S0.a_2.COROUTINE_SUSPENDED;

        B1.m_2.Q(obj);
        Object result;
        try {
            String id = i1.k.h1(fileId).toString();
            // The ID check runs before the access token is fetched, so a rejected ID costs no
            // network call.
            if (i1.s_2.k0(id)) {
                throw new IllegalArgumentException("Google Drive file ID is required.");
            }
            String token = DriveBackupStore.getValidAccessToken(store);
            C.e_2 requestBuilder = new C.e_2();
            requestBuilder.k("https://www.googleapis.com/drive/v3/files/" + id + "?alt=media");
            requestBuilder.f("Authorization", "Bearer ".concat(token));
            requestBuilder.e();
            t1.E_2 request = requestBuilder.b();
            t1.I_2 response = ChannelHelper.httpClient().b(request).f();

            try {
                // A failed response becomes an IOException whose message holds response.h and
                // DriveBackupStore.errorSnippet applied to the body read through response.k with
                // 8192.
                if (!response.e()) {
                    throw new IOException("Google Drive download failed (HTTP " + response.h + "): "
                            + DriveBackupStore.errorSnippet(response.k(8192L).v()));
                }
                Object json;
                t1.K_2 responseBody = response.k_2;
                // A response with no body, or JSON read as null, yields the empty string, so a
                // success never carries null.
                if (responseBody == null) {
                    json = null;
                } else {
                    InputStream stream = responseBody.b();
                    BackupManager.Companion companion = BackupManagerHolder.companion;
                    // If reading fails, the stream and the error go to a_2.q before rethrowing;
                    // the stream is closed directly only on success.
                    try {
                        json = companion.readBackupJson$app_release(stream);
                    } catch (Throwable exception) {
                        android.support.v4.media.session.a_2.q(stream, exception);
                        throw exception;
                    }
                    stream.close();
                }
                if (json == null) {
                    json = "";
                }
                result = json;
            } catch (Throwable exception) {
                android.support.v4.media.session.a_2.q(response, exception);
                throw exception;
            }
            response.close();
        } catch (Throwable failure) {
            result = B1.m_2.n(failure);
        }
        return new N0.h_2(result);
    }
}
