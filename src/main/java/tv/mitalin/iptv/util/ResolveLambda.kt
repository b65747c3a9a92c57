package tv.mitalin.iptv.util

import app.util2.AppHelpers
import net.HttpClient
import app.player.PlayerUiCallback
import java.io.Serializable
import java.net.URI
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Zero-argument lambda with two bodies selected by [kind]:
 *
 *  * `kind == 0` — clears the references held by a [PlaybackRecoveryController]
 *    if they still point at the captured ones.
 *  * `kind == 1` — resolves a segment URI against the current base URL and passes
 *    it to [AppHelpers.downloadSegment].
 */
class ResolveLambda private constructor(
    val kind: Int,
    val owner: Any,
    val holder: Serializable,
    val callback: Any,
    val extra: Serializable
) : Lambda<Any?>(0), () -> Any? {

    /**
     * Builds the kind-0 body. The check callback must be a Lambda subclass, or this cast throws
     * before the object exists.
     */
    constructor(
        controller: PlaybackRecoveryController,
        playCallback: PlayerUiCallback,
        resetCallback: () -> Any?,
        checkCallback: () -> Any?
    ) : this(
        0,
        controller,
        playCallback,
        resetCallback,
        checkCallback as Lambda<*>
    )

    /**
     * Builds the kind-1 body. The URL holder is kept, not its value, so each call sees whatever
     * URL it holds at that moment.
     */
    constructor(
        client: HttpClient,
        urlHolder: ObjectRef<*>,
        segment: HlsSegment,
        referer: String
    ) : this(
        1,
        client,
        urlHolder,
        segment,
        referer
    )

    override fun invoke(): Any? {
        if (kind == 0) {
            val controller = owner as PlaybackRecoveryController
            // Clear each reference only while it still points at the captured one
            if (controller.pendingRetryCallback === holder) {
                controller.pendingRetryCallback = null
            }
            if (controller.recoveryCallback === callback) {
                controller.updateRecoveryCallback(null)
            }
            // Identity checks, so a newer reference set after this lambda was created is left in
            // place.
            if (controller.authCheck === extra) {
                controller.authCheck = null
            }
            return Unit
        }

        val httpClient = owner as HttpClient
        // Resolve the segment URI against the playlist base URL
        val rawUrl = (holder as ObjectRef<*>).element as MediaTarget
        val baseUrl = URI(rawUrl.url).resolve((callback as HlsSegment).uri)
        val segment = callback
        return AppHelpers.downloadSegment(
            httpClient,
            baseUrl.toString(),
            extra as String,
            segment.range
        )
    }
}
