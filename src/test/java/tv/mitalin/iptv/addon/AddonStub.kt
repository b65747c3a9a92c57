/*
 * Starts a separate Java process that runs stubs/AddonServer.java over a temporary data folder and
 * serves that folder's files on a loopback port. The constructor blocks until that port accepts
 * connections. Tests write JSON files into the folder with write, writeManifest or writeCatalog.
 * Because the server serves these files from the folder, a rewrite shows on a later request
 * without a restart, which the refresh test relies on. close ends the process and deletes the
 * folder. The companion holds the ASS subtitle text used by the player tests and waitFor, which
 * pumps Robolectric's main looper until a condition holds.
 */
package tv.mitalin.iptv.addon

import android.os.Looper
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/**
 * Runs stubs/AddonServer.java (the stand-in catalogue add-on) on a free loopback port over a data
 * folder the test fills with [write]; [writeCatalog] writes the small catalogue most tests share.
 */
class AddonStub : Closeable {
    /**
     * Each stub gets a fresh temporary folder, so two stubs never share files.
     */
    val dir: File = Files.createTempDirectory("addon").toFile()
    /**
     * Port 0 asks the OS for a free port; the socket is closed at once and the server process
     * binds that number afterward.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val base: String get() = "http://127.0.0.1:$port"
    val manifestUrl: String get() = "$base/manifest.json"
    private val process: Process

    init {
        // The same JVM that runs the tests launches the server straight from its .java source
        // file.
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, locate("stubs/AddonServer.java").path, dir.path, "--port", port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File(dir.parentFile, "${dir.name}.log"))
            .start()
        // The server gets up to 60 seconds to start listening.
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                // A successful connect means the server is listening; the probe socket is closed
                // straight away.
                Socket("127.0.0.1", port).close()
                break
            } catch (notYet: IOException) {
                // Fails at once if the process has died or the deadline has passed; otherwise it
                // retries every 200 ms.
                check(process.isAlive && System.currentTimeMillis() < deadline) { "AddonServer did not start" }
                Thread.sleep(200)
            }
        }
    }

    /** Writes a file of the data folder (parents made as needed). */
    fun write(path: String, text: String): File = File(dir, path).also {
        it.parentFile.mkdirs()
        it.writeText(text)
    }

    /**
     * The id is derived from the name, lowercased with spaces turned to dots: "First Catalog v2"
     * gives org.test.first.catalog.v2.
     */
    fun writeManifest(name: String) = write(
        "manifest.json",
        """{"id":"org.test.${name.lowercase().replace(' ', '.')}","version":"1.0.0","name":"$name",
           "resources":["catalog","meta","stream","subtitles"],"types":["movie","series"],"idPrefixes":["tt"],
           "catalogs":[
             {"type":"movie","id":"top","name":"Top Movies","extra":[{"name":"search"},{"name":"genre","options":["Drama","Comedy"]},{"name":"skip"}]},
             {"type":"series","id":"top","name":"Top Series","extra":[{"name":"search"},{"name":"skip"}]}]}"""
    )

    /** Two movies, one series of three episodes over two seasons, streams and an ASS subtitle. */
    fun writeCatalog(name: String = "Test Catalog") {
        // The manifest goes first; the other files sit under type and id paths such as
        // metas/movie/tt0000001.json.
        writeManifest(name)
        write("metas/movie/tt0000001.json",
            """{"id":"tt0000001","type":"movie","name":"First Film","genres":["Drama"],"releaseInfo":"2001",
               "description":"A film.","poster":"${'$'}{BASE}/files/p1.jpg","trailers":[{"source":"abc123","type":"Trailer"}]}""")
        write("metas/movie/tt0000003.json",
            """{"id":"tt0000003","type":"movie","name":"Funny Film","genres":["Comedy"],"releaseInfo":"2003"}""")
        write("metas/series/tt0000002.json",
            """{"id":"tt0000002","type":"series","name":"The Show","genres":["Drama"],"releaseInfo":"2001",
               "videos":[
                 {"id":"tt0000002:1:1","title":"Pilot","season":1,"episode":1,"released":"2001-01-01T00:00:00.000Z"},
                 {"id":"tt0000002:1:2","title":"Second","season":1,"episode":2,"released":"2001-01-08T00:00:00.000Z"},
                 {"id":"tt0000002:2:1","title":"Return","season":2,"episode":1,"released":"2002-01-01T00:00:00.000Z"}]}""")
        write("streams/movie/tt0000001.json",
            """{"streams":[
                 {"name":"Test","title":"1080p direct","url":"${'$'}{BASE}/files/film.mp4"},
                 {"name":"Torrent","title":"1080p torrent","infoHash":"0123456789abcdef0123456789abcdef01234567","fileIdx":0}]}""")
        write("streams/series/tt0000002:1:1.json",
            """{"streams":[{"name":"Test","title":"Pilot 720p","url":"${'$'}{BASE}/files/pilot.mp4"}]}""")
        write("subtitles/movie/tt0000001.json",
            """{"subtitles":[{"id":"s1","url":"${'$'}{BASE}/files/film.en.ass","lang":"eng"}]}""")
        write("files/film.mp4", "not really a video")
        write("files/film.en.ass", ASS_FILE)
    }

    override fun close() {
        // The process is stopped first, then its data folder is deleted.
        process.destroy()
        dir.deleteRecursively()
    }

    companion object {
        /**
         * Two dialogues: the first runs from 1.00 s to 3.50 s, which parses to a start of
         * 1,000,000 µs and a duration of 2,500,000 µs, and its {\b1} and {\b0} tags drop out of
         * the cue text.
         */
        const val ASS_FILE = """[Script Info]
ScriptType: v4.00+
PlayResX: 1280
PlayResY: 720

[V4+ Styles]
Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding
Style: Default,Arial,48,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,2,0,2,10,10,10,1

[Events]
Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
Dialogue: 0,0:00:01.00,0:00:03.50,Default,,0,0,0,,Hello from the {\b1}add-on{\b0}
Dialogue: 0,0:00:04.00,0:00:06.00,Default,,0,0,0,,Second line
"""

        // Tests run from the module folder; the stub lives at the repository root.
        private fun locate(path: String): File {
            // The search starts at the working directory and walks up one parent at a time until
            // the path exists as a file; the root's null parent ends the loop.
            var folder: File? = File(System.getProperty("user.dir")).absoluteFile
            while (folder != null) {
                val candidate = File(folder, path)
                if (candidate.isFile) return candidate
                folder = folder.parentFile
            }
            throw IllegalStateException("$path not found")
        }

        /** Runs the main looper until [done] holds (network and database work finish off it). */
        fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
            // done is checked before each pass, so a condition that already holds returns without
            // idling the looper.
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                // Throws IllegalStateException once timeoutMs has passed, 20 seconds by default.
                check(System.currentTimeMillis() < deadline) { "timed out waiting" }
                // Each pass runs the queued main-looper work, then sleeps 50 ms so background work
                // has time to post its results.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
    }
}
