/*
 * Asks the activity's sports provider for broadcasts by event id and writes them as one
 * comma-joined line into a text view, as a suspend call that must run inside a coroutine.
 */
package app.sports.hub

import android.widget.TextView
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
             * Fetches the event's broadcast listings and shows up to eight of them
             * while the dialog is still open. Failures are ignored.
             */
            class BroadcastsLoader internal constructor(
                private val activity: SportsHubActivity,
                private val event: SportsEvent,
                private val popup: KeyFilterDialog,
                private val listingsView: TextView
            ) {

                suspend fun load() {
                    try {
                        val listings = activity.sportsProvider.broadcasts(event.id)
                        // The dialog may have been dismissed while the request was pending, so
                        // nothing is written then; an empty result also leaves the view's existing
                        // text as it is.
                        if (popup.isShowing && listings.isNotEmpty()) {
                            val targetView = this.listingsView
                            val joined = listings.take(8).joinToString(", ") { it.toString() }
                            targetView.text = "International TV listings: $joined"
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the calling coroutine still stops; every
                        // other exception is swallowed and the view stays unchanged.
                        throw e
                    } catch (e: Exception) {
                    }
                }
            }
