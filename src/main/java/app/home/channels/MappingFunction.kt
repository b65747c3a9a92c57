/*
 * Provides eight shared single-argument functions built through a private constructor. Each
 * instance's type picks one branch in invoke, which casts the argument and returns one field or a
 * formatted value. Types 1 and 7 behave alike, as do 2 and 5, which only cast the argument to
 * DialogController and return Unit.
 */
package app.home.channels

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import app.epg2.EpgRowData
import app.epg2.EpgSegment
import app.settings.DialogController

/**
 * Shared one-argument functions; [type] selects what each instance does.
 */
@Suppress("FunctionName")
internal class MappingFunction private constructor(
    private val type: Int,
    arity: Int
) : Lambda<Any?>(arity), Function1<Any?, Any?> {
    companion object {
        @JvmField val HEX_FORMATTER = MappingFunction(0, 1)
        @JvmField val CATEGORY_ID_SELECTOR = MappingFunction(1, 1)
        @JvmField val IGNORE_ARGUMENT = MappingFunction(2, 1)
        @JvmField val PROGRAMME_SELECTOR = MappingFunction(3, 1)
        @JvmField val CHANNEL_SELECTOR = MappingFunction(4, 1)
        @JvmField val IGNORE_ARGUMENT_2 = MappingFunction(5, 1)
        @JvmField val CHANNEL_ID_STRING = MappingFunction(6, 1)
        @JvmField val CATEGORY_ID_GETTER = MappingFunction(7, 1)
    }

    override fun invoke(p1: Any?): Any? = when (type) {
        // The number is cut to a byte first, so 255 gives "ff" and 300 gives "2c"; a null or
        // other-typed argument makes the cast throw.
        0 -> p1.let {
            val data = (it as Number).toByte()
            String.format("%02x", data)
        }
        1 -> p1.let {
            val c = it as Category
            c.categoryId
        }
        2 -> p1.let {
            it as DialogController
            Unit
        }
        3 -> p1.let {
            val seg = it as EpgSegment
            seg.programme
        }
        4 -> p1.let {
            val d = it as EpgRowData
            d.channel
        }
        5 -> p1.let {
            it as DialogController
            Unit
        }
        6 -> p1.let {
            val ch = it as Channel
            ch.streamId.toString()
        }
        else -> p1.let {
            val c = it as Category
            c.categoryId
        }
    }
}
