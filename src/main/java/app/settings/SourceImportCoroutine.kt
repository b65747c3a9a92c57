/*
 * Fetches the logos of a newly added external logo source, then tells the user how it went and
 * reopens the list of sources. It reports only while the activity is still running and the layout
 * is still attached. In that case it clears the shared flag, shows a toast with the logo count or
 * the error, and reopens the list focused on this source's row.
 */
package app.settings

import android.content.Context
import android.widget.LinearLayout
import android.widget.Toast
import kotlin.jvm.internal.Ref.BooleanRef
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.IndexResult
import tv.mitalin.iptv.data.LogoSourceLoader
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SourceImportCoroutine(
    private val context: Context,
    private val source: ExternalLogoSource,
    private val activity: SettingsHubActivity,
    private val layout: LinearLayout,
    private val state: BooleanRef,
) {
    suspend operator fun invoke() {
        // fetchLogos returns a Result, so a failed index is a value here and is not thrown.
        val result = LogoSourceLoader.fetchLogos(context, source, true)
        // Returns before clearing the flag, so an early exit leaves it as it was.
        if (activity.isFinishing || activity.isDestroyed || !layout.isAttachedToWindow) return
        state.element = false
        val error = result.exceptionOrNull()
        if (error == null) {
            // The cast assumes a successful result holds an IndexResult.
            val indexResult = result.getOrNull() as IndexResult
            Toast.makeText(
                activity,
                "Added ${source.name} (${indexResult.entryCount} logos)",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            Toast.makeText(
                activity,
                "Source saved, but index failed: ${error.message ?: "check URL"}",
                Toast.LENGTH_LONG,
            ).show()
        }
        // The key must match the row key of this source for focus to land on it.
        activity.showExternalLogoSources("extlogo:${source.id}")
    }
}
