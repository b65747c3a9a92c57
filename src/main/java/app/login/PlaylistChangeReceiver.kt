/*
 * Waits for a broadcast naming one playlist id, then passes the shared flag, the receiver ref and
 * onComplete unchanged to a helper. Variant 0 uses PlaylistSaveTask with a LoginActivity. Any
 * other variant uses PlaylistAddCoroutine with a SettingsHubActivity. The activity's type must
 * match the variant, or the cast throws.
 */
package app.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.settings.PlaylistAddCoroutine
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistChangeReceiver(
    val playlistId: Long,
    val flagRef: kotlin.jvm.internal.Ref.BooleanRef,
    val valueRef: kotlin.jvm.internal.Ref.ObjectRef<BroadcastReceiver?>,
    val onComplete: () -> Unit,
    val activity: androidx.appcompat.app.AppCompatActivity,
    scope: CoroutineScope,
    val variant: Int
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (variant) {
            0 -> {
                // A missing intent or extra reads as -1, so such a broadcast matches only if
                // playlistId is itself -1.
                if ((intent?.getLongExtra("extra_playlist_id", -1L) ?: -1L) == playlistId) {
                    PlaylistSaveTask.unregisterAndFinish(
                        flagRef,
                        valueRef,
                        onComplete,
                        activity as LoginActivity
                    )
                }
            }

            else -> {
                // Same id test as variant 0, but the result goes to the settings-hub helper.
                if ((intent?.getLongExtra("extra_playlist_id", -1L) ?: -1L) == playlistId) {
                    PlaylistAddCoroutine.unregisterAndNotify(
                        flagRef,
                        valueRef,
                        onComplete,
                        activity as SettingsHubActivity
                    )
                }
            }
        }
    }
}
