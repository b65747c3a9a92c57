/*
 * An IOException that also carries an integer status code alongside its message.
 */
package tv.mitalin.iptv.data

import java.io.IOException

internal class HttpStatusException(
    val statusCode: Int,
    message: String
) : IOException(message)
