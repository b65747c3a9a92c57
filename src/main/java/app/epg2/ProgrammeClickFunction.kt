/*
 * Holds three shared three-argument callbacks chosen by kind, for places that expect a Function3.
 * Each one only casts its arguments, so a call with arguments of other types throws. START and
 * STOP expect a nullable programme and two numbers, and CHECK_FOCUS expects two numbers and a
 * Boolean.
 */
package app.epg2

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

// The first two callbacks do nothing; the third returns its Boolean argument.
class ProgrammeClickFunction(arity: Int, val kind: Int) : Lambda<Any?>(arity), Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(o1: Any?, o2: Any?, o3: Any?): Any? = when (kind) {
        0 -> {
            o1 as EpgTimelineProgramme?
            (o2 as Number).toLong()
            (o3 as Number).toLong()
            Unit
        }
        1 -> {
            o1 as EpgTimelineProgramme?
            (o2 as Number).toLong()
            (o3 as Number).toLong()
            Unit
        }
        else -> {
            (o1 as Number).toLong()
            (o2 as Number).toInt()
            o3 as Boolean
        }
    }
    companion object {
        val START = ProgrammeClickFunction(3, 0)
        val STOP = ProgrammeClickFunction(3, 1)
        val CHECK_FOCUS = ProgrammeClickFunction(3, 2)
    }
}
