/*
 * Runnable with three jobs picked by kind. Kind 0 dismisses the pairing dialog referenced by
 * PairingController and drops the reference. Kind 1 starts a watch-state upload when an account
 * session exists and web sync is enabled. Any other kind runs the playback callback if the
 * reference still holds one.
 */
package app.remote;

import android.app.Dialog;
import android.content.Context;
import app.util.TextAndPrefUtils;
import java.lang.ref.Reference;
import tv.mitalin.iptv.data.AccountSession;
import tv.mitalin.iptv.data.AccountSyncManager;
import tv.mitalin.iptv.data.WatchStateUploadJob;
import tv.mitalin.iptv.util.PlaybackState;

public final class CleanupTask implements Runnable {
    public final int kind;

    public CleanupTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                try {
                    Reference dialogRef = PairingController.dialogRef;
                    Dialog dialog;
                    if (dialogRef != null && (dialog = (Dialog) dialogRef.get()) != null) {
                        dialog.dismiss();
                    }
                } catch (Throwable error) {
                    // Any error from dismiss() is wrapped in a failure result that is discarded,
                    // so the reference below is cleared even when dismissing fails.
                    kotlin.ResultKt.createFailure(error);
                }
                PairingController.dialogRef = null;
                break;

            case 1:
                Context context = AccountSyncManager.appContext;
                if (context != null) {
                    AccountSession session = TextAndPrefUtils.loadSession(context);
                    if (session != null) {
                        // The sync preference defaults to true, so a missing key still allows the
                        // upload.
                        if (!context.getSharedPreferences("iptv_player_prefs", 0).getBoolean("account_web_sync_enabled", true)) {
                            session = null;
                        }

                        if (session != null) {
                            WatchStateUploadJob scope = new WatchStateUploadJob(context, session, null);

                            // Runs the job in a fresh coroutine scope on the IO dispatcher; the
                            // mask 3 leaves context and start mode at their defaults, and this
                            // method does not wait for the job.
                            kotlinx.coroutines.BuildersKt.launch$default(kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.Dispatchers.getIO()), null, null, scope, 3, null);
                        }
                    }
                }
                break;

            default:
                Reference callbackRef = PlaybackState.callbackRef;
                kotlin.jvm.functions.Function0 callback;
                if (callbackRef != null && (callback = (kotlin.jvm.functions.Function0) callbackRef.get()) != null) {
                    callback.invoke();
                }
        }
    }
}
