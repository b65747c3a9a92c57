/*
 * Holds a text value together with a mode string; both are required.
 */
package app.remote

data class RemoteTextRequest(
    val mode: String,
    val text: String
)
