/*
 * Groups a client's id, display name and pair key string as one value.
 */
package app.remote

data class AuthenticatedClient(
    val clientId: String,
    val clientName: String,
    val pairKeyBase64: String,
)
