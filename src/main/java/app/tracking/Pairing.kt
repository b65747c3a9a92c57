/*
 * Holds one pairing request's codes, lifetime and polling interval.
 */
package app.tracking

data class Pairing(
  val code: String,
  val deviceCode: String,
  val expiresIn: Long,
  val interval: Long,
)
