package epg.sync

import java.io.ByteArrayInputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.mitalin.iptv.data.db.EpgProgrammeEntity

@RunWith(RobolectricTestRunner::class)
class XmltvParserTest {

    private fun parse(xml: String, storeDescriptions: Boolean = true): Triple<List<EpgProgrammeEntity>, Map<String, String>, XmltvParser.Result> {
        val programmes = ArrayList<EpgProgrammeEntity>()
        val icons = LinkedHashMap<String, String>()
        val result = XmltvParser.parse(
            ByteArrayInputStream(xml.toByteArray(Charsets.UTF_8)),
            storeDescriptions,
            { id, icon -> icons[id] = icon },
            { batch -> programmes.addAll(batch) },
            {},
        )
        return Triple(programmes, icons, result)
    }

    @Test
    fun timesWithAndWithoutOffset() {
        // 20:00 at +0100 is 19:00 UTC.
        assertEquals(1738350000L, XmltvParser.parseTime("20250131200000 +0100"))
        assertEquals(1738353600L, XmltvParser.parseTime("20250131200000"))
        assertEquals(1738353600L, XmltvParser.parseTime("202501312000"))
        assertEquals(1738371600L, XmltvParser.parseTime("20250131200000 -0500"))
        assertNull(XmltvParser.parseTime("yesterday"))
        assertNull(XmltvParser.parseTime(null))
    }

    @Test
    fun programmesChannelsAndSkippedEntries() {
        val (programmes, icons, result) = parse(
            """<?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE tv SYSTEM "xmltv.dtd">
            <tv>
              <channel id="one.tv"><display-name>One</display-name><icon src="logos/one.png"/><icon src="other.png"/></channel>
              <channel id="two.tv"><display-name>Two</display-name></channel>
              <programme start="20250131200000 +0000" stop="20250131210000 +0000" channel="one.tv">
                <title lang="en">News &amp; Weather</title><title lang="de">Nachrichten</title>
                <desc>The day's <b>news</b></desc>
              </programme>
              <programme start="20250131210000 +0000" channel="one.tv"><title>No stop</title></programme>
              <programme start="20250131220000 +0000" stop="20250131220000 +0000" channel="two.tv"><title>Empty</title></programme>
              <programme start="20250131220000 +0000" stop="20250131230000 +0000" channel=""><title>No channel</title></programme>
              <programme start="20250131220000 +0000" stop="20250131230000 +0000" channel="two.tv"><title>Film</title></programme>
            </tv>"""
        )
        assertEquals(2, result.channels)
        assertEquals(2, result.programmes)
        assertEquals(mapOf("one.tv" to "logos/one.png"), icons)
        val news = programmes[0]
        assertEquals("one.tv", news.channelTvgId)
        assertEquals("News & Weather", news.title)
        assertEquals("The day's news", news.description)
        assertEquals(1738353600L, news.startUnix)
        assertEquals(1738357200L, news.endUnix)
        assertEquals("Film", programmes[1].title)
    }

    @Test
    fun descriptionsLeftOutWhenNotStored() {
        val (programmes, _, _) = parse(
            """<tv><programme start="20250131200000" stop="20250131210000" channel="a"><title>T</title><desc>D</desc></programme></tv>""",
            storeDescriptions = false
        )
        assertEquals("", programmes.single().description)
    }

    @Test
    fun batchesOfFiveHundred() {
        val format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
        val base = LocalDateTime.of(2025, 1, 1, 0, 0)
        val xml = buildString {
            append("<tv>")
            repeat(1_201) { i ->
                val start = base.plusMinutes(i.toLong())
                append("<programme start=\"${format.format(start)}\" stop=\"${format.format(start.plusMinutes(1))}\" channel=\"c\"><title>P$i</title></programme>")
            }
            append("</tv>")
        }
        val sizes = ArrayList<Int>()
        val progress = ArrayList<Int>()
        XmltvParser.parse(ByteArrayInputStream(xml.toByteArray()), true, { _, _ -> }, { sizes.add(it.size) }, { progress.add(it) })
        assertEquals(listOf(500, 500, 201), sizes)
        assertEquals(listOf(1000, 1201), progress)
    }
}
