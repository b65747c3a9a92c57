/*
 * Holds a profile-switch target, sender details and optional PIN nonce and cipher.
 */
package app.remote

data class RemoteProfileSwitchRequest(
    val targetProfile: String,
    val senderAccountHash: String,
    val senderWebSyncEnabled: Boolean,
    val pinNonce: String?,
    val pinCipher: String?
)
