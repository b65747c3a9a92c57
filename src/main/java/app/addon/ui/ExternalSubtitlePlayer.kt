/*
 * Starts an external player for a stream and attaches at most one subtitle first. It merges the
 * stream's subtitles with the activity's extras and picks one by the stored preferred language.
 * The pick is downloaded on the IO dispatcher and exposed through a FileProvider URI with a read
 * grant, and then the intent is started. A missing player or a security refusal becomes a toast
 * instead of a crash.
 */
package app.addon.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.AddonSubtitle
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity
import java.io.File
import java.util.Locale

internal class ExternalSubtitlePlayer(
    private val activity: AddonStreamsActivity,
    private val stream: AddonStream,
    private val playbackStore: AddonPlaybackStore,
    private val intent: Intent,
) {
    suspend fun play() {
        val subtitles = this.activity.mergeSubtitles(this.stream.subtitles, this.activity.subtitleExtras)
        val subtitlePreferredLanguage = this.playbackStore.subtitlePreferredLanguage
        // A null preference, an empty one or "none" leaves the key null, so the first subtitle is
        // taken. Any other value is lowercased in the root locale, so matching ignores case.
        val languageKey = if (listOf("", "none").contains(subtitlePreferredLanguage)) null else subtitlePreferredLanguage?.lowercase(Locale.ROOT)
        val selectedSubtitle = if (languageKey == null) {
            subtitles.firstOrNull()
        } else {
            // Plain matching falls back from baseLang to lang, and a subtitle with neither of them
            // never matches a set key.
            val languageMatches: (AddonSubtitle) -> Boolean = { subtitle ->
                (subtitle.baseLang ?: subtitle.lang ?: "").lowercase(Locale.ROOT) == languageKey
            }
            // Forced subtitles are matched on the base language only
            val forcedSubtitle = if (this.playbackStore.useForcedSubtitles) {
                subtitles.firstOrNull { subtitle -> subtitle.isForced && subtitle.baseLang?.lowercase(Locale.ROOT) == languageKey }
            } else {
                null
            }
            // The order of preference is a forced match, then any language match, then the first
            // subtitle. For example, key "en" with no English track still yields the first entry,
            // and an empty list yields null.
            forcedSubtitle ?: subtitles.firstOrNull(languageMatches) ?: subtitles.firstOrNull()
        }
        // If no subtitle is chosen or the download returns null, the intent is started without
        // subtitle extras.
        selectedSubtitle?.let {
            @Suppress("UNCHECKED_CAST")
            val file = withContext(
                Dispatchers.IO,
                SubtitleDownloader(this.activity, selectedSubtitle, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?
            ) as File?
            file?.let {
                // The authority is the package name plus a fixed suffix, and it has to match a
                // FileProvider declared under that authority or the call throws.
                val uri = FileProvider.getUriForFile(this.activity, "${this.activity.packageName}.external-subtitles", file)
                val intent = this.intent
                // The same URI goes in both as a single string and as a one-element list under a
                // second key, so a player reading either extra finds it.
                intent.putExtra("subtitles_location", uri.toString())
                intent.putExtra("subs", arrayListOf(uri.toString()))
                // The read flag together with the clip data lets the receiving app open the
                // content URI without holding file access itself.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.clipData = ClipData.newRawUri("Subtitle", uri)
            }
        }
        try {
            this.activity.startActivity(this.intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this.activity, "Install a video player to use external playback.", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(this.activity, "The external player could not open this stream.", Toast.LENGTH_LONG).show()
        }
    }
}
