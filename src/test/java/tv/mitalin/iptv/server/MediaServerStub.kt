package tv.mitalin.iptv.server

import android.os.Looper
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/**
 * Runs stubs/MediaServer.java (the stand-in Jellyfin/Emby/Plex server) on a free loopback port over
 * a library folder holding one movie library and one series library.
 */
class MediaServerStub(val user: String = "alice", val password: String = "secret") : Closeable {
    val dir: File = Files.createTempDirectory("media").toFile()
    val port: Int = ServerSocket(0).use { it.localPort }
    val base: String get() = "http://127.0.0.1:$port"
    val movieFile: File = file("Movies/Big Film (2010).mp4", 4096)
    private val process: Process

    init {
        File(dir, "Movies/Big Film (2010).txt").writeText("A film about a big film.")
        file("Shows/Demo Show/Season 1/Demo Show S01E01 Pilot.mkv", 1024)
        file("Shows/Demo Show/Season 1/Demo Show S01E02 Second.mkv", 1024)
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, locate("stubs/MediaServer.java").path, dir.path,
            "--port", port.toString(), "--user", user, "--password", password, "--name", "Test Library")
            .redirectErrorStream(true)
            .redirectOutput(File(dir.parentFile, "${dir.name}.log"))
            .start()
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                Socket("127.0.0.1", port).close()
                break
            } catch (notYet: IOException) {
                check(process.isAlive && System.currentTimeMillis() < deadline) { "MediaServer did not start" }
                Thread.sleep(200)
            }
        }
    }

    /** A media file of the library with [size] bytes of a fixed pattern. */
    private fun file(path: String, size: Int): File = File(dir, path).also {
        it.parentFile.mkdirs()
        it.writeBytes(ByteArray(size) { i -> (i % 251).toByte() })
    }

    override fun close() {
        process.destroy()
        dir.deleteRecursively()
    }

    companion object {
        // Tests run from the module folder; the stub lives at the repository root.
        fun locate(path: String): File {
            var folder: File? = File(System.getProperty("user.dir")).absoluteFile
            while (folder != null) {
                val candidate = File(folder, path)
                if (candidate.isFile) return candidate
                folder = folder.parentFile
            }
            throw IllegalStateException("$path not found")
        }

        /** Runs the main looper until [done] holds (network work finishes off it). */
        fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < deadline) { "timed out waiting" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
        }
    }
}
