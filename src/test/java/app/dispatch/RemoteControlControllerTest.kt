package app.dispatch

import android.content.Context
import android.net.Uri
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteControlControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun localLogosMatchByFileName() {
        val dir = Files.createTempDirectory("logos").toFile()
        File(dir, "News One.png").writeText("png")
        File(dir, "Sports.jpg").writeText("jpg")
        val prefs = context.getSharedPreferences("local_logos", Context.MODE_PRIVATE)
        prefs.edit().putString("logo_folder_tree_uri", dir.absolutePath).putBoolean("logo_inexact_matching", false).commit()
        val resolver = RemoteControlController(context, 13)

        // The channel name is lowercased and trimmed, the file name loses its extension.
        assertEquals(Uri.fromFile(File(dir, "News One.png")).toString(), resolver.resolveChannelLogo(context, "  NEWS ONE "))
        // Without inexact matching only exact names count.
        assertNull(resolver.resolveChannelLogo(context, "News One HD"))

        prefs.edit().putBoolean("logo_inexact_matching", true).commit()
        // The longest overlap wins: "news one" is contained in "news one hd".
        assertEquals(Uri.fromFile(File(dir, "News One.png")).toString(), resolver.resolveChannelLogo(context, "News One HD"))
        assertNull(resolver.resolveChannelLogo(context, "Movies"))
    }

    @Test
    fun pairingStoreKeepsPortInRangeAndDeviceIdStable() {
        val prefs = context.getSharedPreferences("tv_remote_prefs", Context.MODE_PRIVATE)
        val store = RemoteControlController(context)

        prefs.edit().putInt("preferred_port", 80).commit()
        assertEquals(19482, store.getPreferredPort())
        prefs.edit().putInt("preferred_port", 70000).commit()
        assertEquals(19482, store.getPreferredPort())
        prefs.edit().putInt("preferred_port", 20500).commit()
        assertEquals(20500, store.getPreferredPort())

        // The id is created once and then read back; a blank stored id is replaced.
        val id = store.getOrCreateDeviceId()
        assertEquals(id, RemoteControlController(context).getOrCreateDeviceId())
        prefs.edit().putString("device_id", " ").commit()
        assertNotEquals(" ", store.getOrCreateDeviceId())
    }
}
