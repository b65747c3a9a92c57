package tv.mitalin.iptv.ui.organiser

import app.organiser.EpgAssignDialogs
import app.organiser.PlaylistChannelSaver
import app.organiser.PlaylistOverrides
import app.organiser.PlaylistSnapshot
import app.organiser.XmltvChannel
import app.organiser.searchResults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.mitalin.iptv.data.GroupSettingsManager.GroupSettings
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

/** The rules the organiser's draft and the guide matching rest on. */
class OrganiserRulesTest {
    private fun channel(id: Int, name: String, group: String, tvgId: String? = null) =
        Channel(id, name, null, group, tvgId, id, "http://panel/live/$id.ts")

    private val channels = listOf(
        channel(1, "Channel One", "news", "one.tv"),
        channel(2, "Channel Two", "news"),
        channel(3, "Cartoons", "kids"),
    )

    private fun snapshot(groups: Map<String, GroupSettings> = emptyMap(), favourites: Set<Int> = emptySet()) = PlaylistSnapshot(
        playlist = PlaylistEntity(id = 7, label = "Panel", serverUrl = "http://panel", username = "u", password = "p"),
        profile = "Default",
        account = "",
        categories = listOf(Category("news", "News"), Category("kids", "Kids")),
        channels = channels,
        hiddenGroups = setOf("kids"),
        hiddenChannels = emptySet(),
        favourites = favourites,
        names = LinkedHashMap(mapOf(2 to "Second")),
        groups = LinkedHashMap(groups),
        groupOrder = emptyList(),
        epg = null,
    )

    @Test
    fun groupChannels_applyRemovalsThenAdditions_andCustomGroupsStartEmpty() {
        val draft = PlaylistOverrides(snapshot(mapOf("news" to GroupSettings(removedStreamIds = listOf(2)))))
        assertEquals(listOf(1), draft.getChannels("news").map { it.streamId })
        // Adding a removed channel takes it off the removed list; an id already there is not repeated.
        draft.addChannels("news", listOf(2, 1, 3))
        assertEquals(listOf(1, 2, 3), draft.getChannels("news").map { it.streamId })

        draft.customCategories["custom_1"] = "Evening"
        assertTrue(draft.getChannels("custom_1").isEmpty())
        draft.addChannels("custom_1", listOf(3))
        assertEquals(listOf(3), draft.getChannels("custom_1").map { it.streamId })
        draft.removeChannels("custom_1", listOf(3))
        assertTrue(draft.getChannels("custom_1").isEmpty())
        // A custom group keeps no removed list; a provider group does.
        assertTrue(draft.getRemovedStreams("custom_1").isEmpty())
    }

    @Test
    fun favouritesNamesAndVisibility_fallBackToTheSnapshot() {
        val draft = PlaylistOverrides(snapshot(favourites = setOf(3)))
        assertEquals(listOf(3), draft.getChannels("__favourites__").map { it.streamId })
        draft.addChannels("__favourites__", listOf(1))
        assertEquals(listOf(1, 3), draft.getChannels("__favourites__").map { it.streamId })
        draft.removeChannels("__favourites__", listOf(3))
        assertEquals(listOf(1), draft.getChannels("__favourites__").map { it.streamId })

        // A stored name is shown until reset; a reset (null) shows the provider's name.
        assertEquals("Second", draft.getChannelName(channels[1]))
        draft.channelNames[2] = null
        assertEquals("Channel Two", draft.getChannelName(channels[1]))

        // Hidden groups come from the snapshot unless the draft says otherwise.
        assertTrue(draft.isCategoryHidden(Category("kids", "Kids")))
        draft.categoryVisibility["kids"] = false
        assertFalse(draft.isCategoryHidden(Category("kids", "Kids")))
        assertTrue(draft.hasChanges())
        assertFalse(PlaylistOverrides(snapshot()).hasChanges())
    }

    @Test
    fun saveRefusesSettingsChangedElsewhere() {
        // Unchanged, or already equal to the draft: the save goes on.
        PlaylistChannelSaver.requireUnchanged(current = "a", baseline = "a", draft = "b")
        PlaylistChannelSaver.requireUnchanged(current = "b", baseline = "a", draft = "b")
        // Changed to something else on another screen or device: refused.
        val refused = runCatching { PlaylistChannelSaver.requireUnchanged(current = "c", baseline = "a", draft = "b") }
        assertTrue(refused.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun autoMatch_exactNamesStemsAndPrefixes_skipsChannelsAlreadyFound() {
        val source = RegisteredEpgSource("src", "Guide", "http://panel/xmltv.php")
        val guide = listOf(
            XmltvChannel("first.uk", "Channel One HD"),
            XmltvChannel("cartoons.uk@SD", "Toons"),
            XmltvChannel("channeltwoextra.uk", "ChannelTwoExtra"),
        )
        val matches = EpgAssignDialogs.matchChannelsToEpg(channels, { it.name }, listOf(source to guide)) { null }
        // "Channel One" = "Channel One HD" once quality tags are dropped.
        assertEquals(100, matches[1]?.score)
        assertEquals("first.uk", matches[1]?.entry?.tvgId)
        // "Cartoons" matches the id stem of "cartoons.uk@SD".
        assertEquals("cartoons.uk@SD", matches[3]?.entry?.tvgId)
        // "channeltwo" is a prefix of "channeltwoextra": 80 + 10 * 10 / 15 = 86, above 82.
        assertEquals(86, matches[2]?.score)

        // A channel whose guide id is already in a source is left alone.
        val found = EpgAssignDialogs.matchChannelsToEpg(channels, { it.name }, listOf(source to guide)) { if (it.streamId == 1) "first.uk" else null }
        assertNull(found[1])
    }

    @Test
    fun searchSuggestsByNameOnlyWithoutAQuery_andCapsTheLists() {
        val guide = (1..120).map { XmltvChannel("ch$it.uk", "Feed $it") } + XmltvChannel("one.uk", "Channel One")
        val (suggested, all) = searchResults("Channel One HD", guide, "")
        assertEquals(listOf("one.uk"), suggested.map { it.tvgId })
        assertEquals(80, all.size)
        val (none, found) = searchResults("Channel One HD", guide, "feed 1")
        assertTrue(none.isEmpty())
        assertEquals(guide.count { it.name.contains("Feed 1", true) }.coerceAtMost(100), found.size)
    }
}
