/*
 * Bundles an output stream with a path string in one value.
 */
package tv.mitalin.iptv.data

import java.io.OutputStream

internal data class OutputTarget(
    val stream: OutputStream,
    val path: String
)
