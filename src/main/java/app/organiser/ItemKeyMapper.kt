/*
 * Maps a list item to a key, chosen by kind. Kinds 0, 1 and 3 to 6 read a Category's categoryId,
 * and kind 2 turns a Channel's streamId into a string. Any other kind formats a number as two
 * lowercase hex digits. The companion keeps one shared instance per kind, so callers pick a mapper
 * by property instead of by number.
 */
package app.organiser

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

class ItemKeyMapper(private val kind : Int) : Lambda<Any>(1),Function1<Any,Any>{


    /**
     * The cast must match the kind or it throws ClassCastException. The hex branch keeps only the
     * low byte: 300 becomes byte 44 and prints "2c", and -1 prints "ff".
     */
    override fun invoke(url: Any): Any = when(kind){
            0 -> (url as Category).categoryId
            1 -> (url as Category).categoryId
            2 -> (url as Channel).streamId.toString()
            3 -> (url as Category).categoryId
            4 -> (url as Category).categoryId
            5 -> (url as Category).categoryId
            6 -> (url as Category).categoryId
            else -> "%02x".format((url as Number).toByte())
        }

    companion object {
        val categoryIdOf               = ItemKeyMapper(kind = 0)
        val categoryIdOfGroup          = ItemKeyMapper(kind = 1)
        val streamIdOf                 = ItemKeyMapper(kind = 2)
        val                                categoryIdOfTab =
                        ItemKeyMapper(            kind = 3)
        val  categoryIdOfItem =                                     ItemKeyMapper(
            kind = 4 )
        val categoryIdOfEntry = ItemKeyMapper(kind = 5   )
        val categoryIdOfPage = ItemKeyMapper(
                                   kind = 6
                               )
        val hexFormatter = ItemKeyMapper(kind = 7)
    }
}
