/*
 * Holds an EpgChannelViewHolder in a function object whose declared arity is seven.
 */
package app.epg2

import kotlin.jvm.internal.Lambda

class RowHolderLambda(
    val rowHolder: EpgChannelViewHolder,
) : Lambda<Unit>(7)
