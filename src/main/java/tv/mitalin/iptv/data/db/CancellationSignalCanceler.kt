/*
 * Callback that cancels the held CancellationSignal whenever invoked, whatever throwable it
 * receives.
 */
package tv.mitalin.iptv.data.db

import android.os.CancellationSignal

internal class CancellationSignalCanceler(
    private val `$signal`: CancellationSignal
) : Function1<Throwable?, Unit> {
    override fun invoke(th: Throwable?) {
        `$signal`.cancel()
    }
}
