package tv.mitalin.iptv.data

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/**
 * Runs stubs/PanelServer.java (the stand-in IPTV panel and portal) on a free loopback port over
 * a data folder that the test fills with [write].
 */
class PanelStub : Closeable {
    val dir: File = Files.createTempDirectory("panel").toFile()
    val port: Int = ServerSocket(0).use { it.localPort }
    val base: String get() = "http://127.0.0.1:$port"
    private val process: Process

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, locate("stubs/PanelServer.java").path, dir.path, port.toString())
            .redirectErrorStream(true)
            .redirectOutput(File(dir.parentFile, "${dir.name}.log"))
            .start()
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            try {
                Socket("127.0.0.1", port).close()
                break
            } catch (notYet: IOException) {
                check(process.isAlive && System.currentTimeMillis() < deadline) { "PanelServer did not start" }
                Thread.sleep(200)
            }
        }
    }

    /** Writes a file of the data folder (parents made as needed). */
    fun write(path: String, text: String): File = File(dir, path).also {
        it.parentFile.mkdirs()
        it.writeText(text)
    }

    override fun close() {
        process.destroy()
        dir.deleteRecursively()
    }

    private companion object {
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
    }
}
