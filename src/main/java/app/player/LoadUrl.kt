/*
 * Value pairing a URL with an optional fallback URL and a flag for showing an error icon on
 * failure.
 */
package app.player

data class LoadUrl(
   val url: String,
   val fallbackUrl: String?,
   val showErrorIconOnFailure: Boolean
)
