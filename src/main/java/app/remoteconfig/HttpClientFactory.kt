package app.remoteconfig

import java.util.concurrent.TimeUnit
import t1.B_2
import t1.C_2

/**
 * Built on first use and then shared by every document fetch.
 */
internal val httpClient = lazy {
    C_2(
        B_2().apply {
            h = false
            c(10L, TimeUnit.SECONDS)
            e(15L, TimeUnit.SECONDS)
            b(20L, TimeUnit.SECONDS)
        }
    )
}
