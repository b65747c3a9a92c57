/*
 * Pairs an HTTP status and error code with an optional parsed RemoteStatus.
 */
package app.remote

data class StatusFetchResult(
    val httpStatus: Int,
    val status: RemoteStatus?,
    val errorCode: String
)
