/*
 * Checks per-profile behaviour on an entitled account with cloud sync turned off. It covers
 * profile creation and renaming, which playlists and favourites each profile sees, per-profile
 * group names, parental policies, the PIN lockout and screen-time limits. runOnIo(name) is the
 * switch: after it, getActiveProfile reports that name, and fresh ParentalControl and
 * GroupSettingsStore instances answer for that profile. Every test starts from an empty database
 * and a granted entitlement, so Default is the only profile until addProfile is called.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.widget.TextView
import app.kotlin.SupportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.db.PlaylistEntity

/** Job 5: profiles and parental control, from a paid account's start. */
@RunWith(RobolectricTestRunner::class)
class ProfilesAndParentalTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks AppDatabase.getInstance again instead of keeping a reference.
     */
    private val db get() = AppDatabase.getInstance(context)

    @Before
    fun paidAccountWithCloudSyncOff() {
        // The database outlives a test in this process; each test starts with no playlist.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // Profiles need the entitlement, so it is granted before each test; the last-but-three
        // test removes it again.
        TestEntitlement.grant(context)
        TestEntitlement.cloudSyncOff(context)
    }

    private fun playlist(label: String) = runBlocking {
        // Returns the new row id; these URLs are never fetched, since only the playlist rows
        // matter here.
        db.playlistDao().insert(PlaylistEntity(label = label, serverUrl = "http://127.0.0.1/$label.m3u", username = "", password = "", type = 1))
    }

    @Test
    fun profilesAreCreatedSwitchedAndKeepTheirOwnPlaylistsAndFavourites() = runBlocking {
        val news = playlist("news")
        val films = playlist("films")
        val profiles = ProfileRepository(context)
        val avatar = TextView(context)

        // One profile: nothing to switch to yet.
        ProfileAvatars.binding(context, avatar, arrayListOf(), false)
        // With Default as the only profile there is nothing to switch to, so the avatar is not
        // clickable.
        assertFalse(avatar.isClickable)

        profiles.addProfile("Kids")
        assertEquals(listOf("Default", "Kids"), profiles.getProfiles())
        // The "selected" mode plus the saved list limits Kids to the films playlist only.
        ParentalControl(context).savePolicy("Kids", ParentalPolicy(playlistMode = "selected"))
        ProfileStore(context).savePlaylists("Kids", listOf(films))
        ProfileAvatars.binding(context, avatar, arrayListOf(), false)
        assertTrue(avatar.isClickable)

        // A favourite on the news playlist, stored while Default is active.
        db.favouriteDao().insertAll(listOf(FavouriteEntity("$news-5", news, 5, "News 24", null, "1", 0L)))
        profiles.runOnIo("Kids")

        val all = db.playlistDao().getAllOrdered()
        assertEquals("Kids", profiles.getActiveProfile())
        assertEquals(listOf(films), profiles.getVisiblePlaylists(all).map { it.id })
        assertFalse(profiles.canUsePlaylist(news))
        // After the switch Kids sees no favourites, and switching back restores News 24 for
        // Default.
        assertTrue(db.favouriteDao().observeAllSnapshot().isEmpty())

        profiles.runOnIo("Default")
        assertEquals(listOf(news, films), profiles.getVisiblePlaylists(all).map { it.id })
        assertEquals(listOf("News 24"), db.favouriteDao().observeAllSnapshot().map { it.name })
    }

    @Test
    fun aGroupRenamedInOneProfileKeepsItsPlaylistNameInAnother() = runBlocking {
        val news = playlist("news")
        val profiles = ProfileRepository(context)
        profiles.addProfile("Kids")
        // The rename is saved while Default is active.
        GroupSettingsStore(context).setRenamedName(news, "1", "My News")

        // Kids has no entry for the group: the rename stays with the Default profile.
        profiles.runOnIo("Kids")
        assertEquals("News", GroupSettingsStore(context).getDisplayName(news, "1", "News"))
        profiles.runOnIo("Default")
        assertEquals("My News", GroupSettingsStore(context).getDisplayName(news, "1", "News"))
    }

    @Test
    fun renamingAProfileToItsOwnNameKeepsItsPlaylists() {
        val films = playlist("films")
        val profiles = ProfileRepository(context)
        profiles.addProfile("Kids")
        ProfileStore(context).savePlaylists("Kids", listOf(films))

        // The new name equals the old one once trimmed, so no second Kids appears and its playlist
        // list stays in place.
        profiles.renameProfile("Kids", " Kids ")
        assertEquals(listOf("Default", "Kids"), profiles.getProfiles())
        assertEquals(listOf(films), ProfileStore(context).loadPlaylists("Kids"))
    }

    @Test
    fun switchingProfilesNeedsTheEntitlement() {
        ProfileRepository(context).addProfile("Kids")
        // Once the entitlement is cleared, even with two profiles the avatar is neither clickable
        // nor focusable.
        EntitlementManager(context).clearEntitlement()
        val avatar = TextView(context)
        ProfileAvatars.binding(context, avatar, arrayListOf(), false)
        assertFalse(avatar.isClickable)
        assertFalse(avatar.isFocusable)
    }

    @Test
    fun eachProfileHasItsOwnPolicyBlockedCategoriesAndRatings() = runBlocking {
        val films = playlist("films")
        val profiles = ProfileRepository(context)
        profiles.addProfile("Kids")
        ParentalControl(context).savePolicy(
            "Kids", ParentalPolicy(vod = false, blockedGroups = listOf("$films:7"), maxAge = 13, unrated = "block"),
        )

        profiles.runOnIo("Kids")
        val kids = ParentalControl(context)
        assertTrue(kids.isBlocked(films, "7"))
        assertFalse(kids.isBlocked(films, "8"))
        assertTrue(kids.isRatingAllowed("PG-13"))
        assertFalse(kids.isRatingAllowed("R"))
        assertFalse(kids.isRatingAllowed(null))
        assertFalse(profiles.isVodAllowedActive(films))

        profiles.runOnIo("Default")
        // Default never had a policy saved, so nothing is blocked for it and VOD stays allowed.
        val grownUps = ParentalControl(context)
        assertFalse(grownUps.isBlocked(films, "7"))
        assertTrue(grownUps.isRatingAllowed("R"))
        assertTrue(profiles.isVodAllowedActive(films))
    }

    @Test
    fun theParentalPinIsCheckedAndLocksAfterFiveWrongTries() {
        val pins = ParentalPinStore(context)
        assertFalse(pins.hasPin())
        pins.setPin("1234")
        assertTrue(pins.hasPin())
        assertTrue(pins.verifyPin("1234", true))
        // Five wrong tries in a row start a lockout with seconds still to run.
        repeat(5) { assertFalse(pins.verifyPin("0000", true)) }
        assertTrue(pins.remainingLockSeconds() > 0)
        // While locked out even the right PIN fails.
        assertFalse(pins.verifyPin("1234", true))
    }

    @Test
    fun aTimeLimitBlocksOnlyItsProfile() = runBlocking {
        val profiles = ProfileRepository(context)
        profiles.addProfile("Kids")
        // A limit of zero daily minutes blocks Kids from the moment it becomes active, while
        // Default still gets no block reason.
        ParentalControl(context).savePolicy("Kids", ParentalPolicy(screenTime = ScreenTimeLimit(enabled = true, dailyMinutes = 0)))
        assertNull(SupportUtils.getParentalBlockReason(context))
        profiles.runOnIo("Kids")
        assertNotNull(SupportUtils.getParentalBlockReason(context))
    }
}
