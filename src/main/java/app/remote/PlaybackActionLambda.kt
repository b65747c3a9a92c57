/*
 * Sends one fixed remote key through RemoteDialogs.sendKey with null as the third argument. Kind 0
 * sends "cycle_aspect" and any other kind sends "next_episode".
 */
package app.remote

import kotlin.jvm.internal.Lambda

internal class PlaybackActionLambda(private val host: androidx.appcompat.app.AppCompatActivity, private val handler: DiscoveryManager, private val kind: Int) : Lambda<Unit>(0), () -> Unit {
    override // kotlin.jvm.functions.Function0
    fun invoke(): Unit {
        when (this.kind) {
            0 -> RemoteDialogs.sendKey(this.host, this.handler, null, "cycle_aspect")
            else -> RemoteDialogs.sendKey(this.host, this.handler, null, "next_episode")
        }
    }
}
