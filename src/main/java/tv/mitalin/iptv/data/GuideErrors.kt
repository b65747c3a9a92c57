package tv.mitalin.iptv.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** A short reason for a failed guide update or clear, for the status line. */
internal fun describeGuideError(error: Throwable): String = when (error) {
    is UnknownHostException -> "server not found"
    is SocketTimeoutException -> "the server did not answer in time"
    else -> error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName
}
