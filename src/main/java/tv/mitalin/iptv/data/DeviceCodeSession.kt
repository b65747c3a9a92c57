/*
 * Device-code session values: both codes, verification URL, and lifetime and poll interval in
 * seconds.
 */
package tv.mitalin.iptv.data

data class DeviceCodeSession(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val expiresInSeconds: Int,
    val intervalSeconds: Int
)
