/*
 * Re-fetches the logo index for one external source and reports the outcome in that source's
 * status view, plus a toast on success. The fetch is awaited first. The UI work after it runs only
 * while the activity is alive and the layout is still attached to a window.
 */
package app.settings

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.LogoSourceLoader
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class LogoIndexRefresh(
    private val appCtx: Context,
    private val source: ExternalLogoSource,
    private val activity: SettingsHubActivity,
    private val layout: LinearLayout,
    private val state: BooleanRef,
    private val statusView: TextView
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
                val result = LogoSourceLoader.fetchLogos(appCtx, source, true)
                if (!activity.isFinishing() && !activity.isDestroyed() && layout.isAttachedToWindow()) {
                    // The shared flag is cleared only on this path, so when the screen is gone it
                    // keeps its value.
                    state.element = false;
                    val error = result.exceptionOrNull();
                    if (error == null) {
                        val index = result.getOrThrow();
                        statusView.setText(source.url + "\n" + SettingsHubActivity.describeLogoIndex(activity, source));
                        Toast.makeText(activity, "Indexed " + index.entryCount + " logos", Toast.LENGTH_SHORT).show();
                    } else {
                        // A failure without a message is shown as "unknown error".
                        val msg = error.message ?: "unknown error"
                        statusView.setText(source.url + "\nRefresh failed: " + msg);
                    }
                }
            }
}
