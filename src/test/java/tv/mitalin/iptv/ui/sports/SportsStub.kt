package tv.mitalin.iptv.ui.sports

import android.os.Looper
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.sports.CachedSportsProvider
import tv.mitalin.iptv.data.sports.CompositeSportsProvider
import tv.mitalin.iptv.data.sports.EspnSportsProvider
import tv.mitalin.iptv.data.sports.SportsBackendTransport
import tv.mitalin.iptv.data.sports.TheSportsDbProvider

/**
 * Runs stubs/SportsServer.java (the stand-in sports feed) on a free loopback port over a data
 * folder holding [events] ([EVENTS]: one finished, one live and one upcoming fixture of a league).
 */
class SportsStub(events: String = EVENTS) : Closeable {
    val dir: File = Files.createTempDirectory("sports").toFile()
    val port: Int = ServerSocket(0).use { it.localPort }
    val base: String get() = "http://127.0.0.1:$port"
    private val process: Process

    init {
        File(dir, "events.json").writeText(events)
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, locate("stubs/SportsServer.java").path, dir.path, "--port", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File(dir.parentFile, "${dir.name}.log"))
            .start()
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                Socket("127.0.0.1", port).close()
                break
            } catch (notYet: IOException) {
                check(process.isAlive && System.currentTimeMillis() < deadline) { "SportsServer did not start" }
                Thread.sleep(200)
            }
        }
    }

    /**
     * Hands [hub] the provider of its signed-in account as SportsBackendTransport.provider builds
     * it, with the feed bridge sending the session's token to this stub in place of the account's
     * edge host (a fixed https name), the way FixedHostsServer.route hands a client.
     */
    fun bridge(hub: SportsHubActivity) {
        val token = AccountSessionStore(hub).readSession()!!.token
        val client = OkHttpClient.Builder()
            .addInterceptor(SportsBackendTransport.Bridge(base, currentToken = { token }, refreshToken = { null }))
            .build()
        val provider = CachedSportsProvider(
            hub, CompositeSportsProvider(EspnSportsProvider(client), TheSportsDbProvider("server-managed", client, sharedBackend = true)), "edge-espn+shared-tsdb-v2",
        )
        val lazy = SportsHubActivity::class.java.getDeclaredField("sportsProvider\$delegate").apply { isAccessible = true }.get(hub)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, provider)
    }

    override fun close() {
        process.destroy()
        // TheSportsDbProvider's cache is shared by every provider and keyed by the feed's URL, so this stub's rows of a day would answer a later stub's.
        synchronized(TheSportsDbProvider.cache) { TheSportsDbProvider.cache.clear() }
        dir.deleteRecursively()
    }

    companion object {
        const val DAY = "2026-05-02"

        const val EVENTS = """[
 {"id":"1001","sport":"Soccer","league":"Premier League","leagueId":"eng.1","start":"2026-05-01T18:30Z",
  "home":{"id":"359","name":"Arsenal"},"away":{"id":"363","name":"Chelsea"},
  "state":"post","homeScore":"2","awayScore":"1","venue":"Emirates Stadium",
  "video":"https://www.youtube.com/watch?v=dQw4w9WgXcQ"},
 {"id":"1002","sport":"Soccer","league":"Premier League","leagueId":"eng.1","start":"2026-05-02T14:00Z",
  "home":{"id":"360","name":"Manchester United"},"away":{"id":"359","name":"Arsenal"},
  "state":"in","homeScore":"0","awayScore":"1","clock":"55'","venue":"Old Trafford"},
 {"id":"1003","sport":"Soccer","league":"Premier League","leagueId":"eng.1","start":"2026-05-02T16:30Z",
  "home":{"id":"363","name":"Chelsea"},"away":{"id":"360","name":"Manchester United"},
  "state":"pre","venue":"Stamford Bridge"}
]"""

        /** [EVENTS] with the live match (1002) begun half an hour ago and the next one (1003) starting in ten minutes. */
        fun today(): String {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            val now = System.currentTimeMillis()
            return EVENTS.replace("2026-05-02T14:00Z", format.format(Date(now - 30 * 60_000)))
                .replace("2026-05-02T16:30Z", format.format(Date(now + 10 * 60_000)))
        }

        private fun locate(path: String): File {
            var folder: File? = File(System.getProperty("user.dir")).absoluteFile
            while (folder != null) {
                val candidate = File(folder, path)
                if (candidate.isFile) return candidate
                folder = folder.parentFile
            }
            throw IllegalStateException("$path not found")
        }
    }
}

/** Runs the main looper until [probe] finds what it looks for (the hub loads and draws off the main thread), [tries] times 20 ms at most. */
internal fun <T : Any> waitFor(tries: Int = 500, probe: () -> T?): T {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        probe()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("not shown in time")
}
