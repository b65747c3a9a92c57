package tv.mitalin.iptv.data

import java.io.IOException

/** An account service answer with a failure status; [reason] is the server's machine-readable reason, if any. */
class ApiException(
    val statusCode: Int,
    message: String?,
    val reason: String? = null,
) : IOException(message ?: "Account service error ($statusCode)")
