/*
 * Reports a sync's success, whether anything changed, a summary and a message.
 */
package app.tracking

data class SyncResult(
  val ok: Boolean,
  val changed: Boolean,
  val summary: TraktSyncSummary,
  val message: String,
)
