package tv.mitalin.iptv.addon

import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.ssa.SsaParser
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * Job 10: ASS/SSA subtitles on the player. An add-on's .ass subtitle goes into the player's media
 * item as an SSA text track, which the player's SSA parser turns into timed cues (styling tags
 * dropped from the text).
 */
@UnstableApi
@RunWith(RobolectricTestRunner::class)
class AssSubtitleTest {

    @Test
    fun assSubtitleBecomesAnSsaTrackWithTimedCues() {
        val activity = Robolectric.buildActivity(AddonPlayerActivity::class.java).get()
        activity.availableStreams = listOf("http://127.0.0.1/files/film.en.ass", "http://127.0.0.1/files/film.en.srt")
        val item = activity.buildMediaItem()
        val tracks = item.localConfiguration!!.subtitleConfigurations
        assertEquals(MimeTypes.TEXT_SSA, tracks[0].mimeType)
        assertEquals(MimeTypes.APPLICATION_SUBRIP, tracks[1].mimeType)

        val cues = ArrayList<CuesWithTiming>()
        SsaParser().parse(AddonStub.ASS_FILE.toByteArray(), SubtitleParser.OutputOptions.allCues()) { cues.add(it) }
        val first = cues.first { it.cues.isNotEmpty() }
        assertEquals(1_000_000L, first.startTimeUs)
        assertEquals(2_500_000L, first.durationUs)
        assertEquals("Hello from the add-on", first.cues[0].text.toString())
    }
}
