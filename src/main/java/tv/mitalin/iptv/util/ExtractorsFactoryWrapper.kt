/*
 * Rebuilds the delegate's extractor array one slot at a time, keeping its order and size but
 * swapping some entries for local types. TS extractors get a wrapper that carries the URI,
 * response headers and the two TS flags. Matroska extractors become a font-collecting subtitle
 * extractor when a subtitle session exists.
 */
package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.ts.TsExtractor
import app.subtitle.SubtitleFontExtractor
import app.subtitle.AssSession

@OptIn(UnstableApi::class)
class ExtractorsFactoryWrapper(
    private val delegate: DefaultExtractorsFactory, private val trimTs: Boolean,
    private val useTsPayload: Boolean,
    private val subtitleHandler: AssSession?, private val dataSourceFactory: DataSource.Factory,
) :
    ExtractorsFactory {

    /**
     * Passing a null URI here means any font download trigger built below returns at once when
     * invoked, since it needs a URI.
     */
    override fun createExtractors(): Array<Extractor> =
        wrapExtractors(delegate.createExtractors(), null, emptyMap())

    override fun createExtractors(
        uri: Uri, responseHeaders: Map<String, List<String>>
    ): Array<Extractor> = wrapExtractors(delegate.createExtractors(uri, responseHeaders), uri, responseHeaders)

    private fun wrapExtractors(
        extractors: Array<Extractor>, uri: Uri?, responseHeaders: Map<String, List<String>>,
    ): Array<Extractor> {
        return Array(extractors.size) {
            // Slot i of the result always comes from slot i of the input; types not matched here
            // pass through as the same instance.
            when (val holder = extractors[it]) {
                is TsExtractor -> TsExtractorWrapper(holder, uri, responseHeaders, trimTs, useTsPayload)
                is MatroskaExtractor -> {
                    // The property is copied to a local so the null check smart-casts.
                    val handler = subtitleHandler
                    if (handler != null) {
                        // This extractor is built from the session's cache and the trigger, not
                        // from the delegate's Matroska instance.
                        SubtitleFontExtractor(
                            handler.cache,
                            FontDownloadTrigger(uri, dataSourceFactory, handler)
                        )
                    } else holder
                }
                else -> holder
            }
        }
    }
}
