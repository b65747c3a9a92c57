/*
 * Checks a host string's format, runs the system ping four times against it and returns the output
 * or an error message.
 */
package app.settings

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.regex.Pattern

class PingHostTask(val host: String) {
    suspend fun ping(): String {
        val cleanHost = host.trim()
        // The host must start and end with a letter or digit; dots and hyphens are allowed only in
        // between, so "a-.b" passes and "-a" fails.
        val postalValidation = Pattern.compile("^[a-zA-Z0-9]([a-zA-Z0-9.-]{0,251}[a-zA-Z0-9])?$").matcher(cleanHost).matches()
        if (!postalValidation || cleanHost.length > 253) return "Invalid host or IP address format."
        return try {
            // "--" ends the options, so the host is never read as a flag.
            val process = ProcessBuilder("ping", "-c", "4", "--", cleanHost).redirectErrorStream(true).start()
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val outputBuilder = StringBuilder()
            var line: String?
            var linesRead = 0
            reader.use {
                // Stops after 50 lines.
                while (reader.readLine().also { line = it } != null && linesRead < 50) {
                    outputBuilder.append(line).append('\n')
                    linesRead++
                }
            }
            process.waitFor()
            val output = outputBuilder.toString()
            if (output.isEmpty()) "Ping test failed or host unreachable." else output
        } catch (e: Exception) {
            "Ping test error: ${e.message}"
        }
    }
}
