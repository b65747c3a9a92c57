/*
 * Carries a poll's status text and, when there is one, its Grant.
 */
package app.tracking

import tv.mitalin.iptv.data.tracking.SimklDeviceAuth.Grant

data class Poll(
  val status: String,
  val grant: Grant? = null,
)
