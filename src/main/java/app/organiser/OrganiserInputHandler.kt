package app.organiser

import android.net.Uri
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/**
 * Kind 0 takes a String for the search field. Any other kind takes a (Uri) -> Unit callback and
 * opens the image picker. A wrong argument type throws ClassCastException.
 */
class OrganiserInputHandler(private val kind : Int,private val activity: ChannelOrganiserActivity) :
    Lambda<Any?>(1),Function1<Any?, Any?> {

    override fun invoke(url: Any?): Any?  =
        @Suppress("UNCHECKED_CAST")
        when(kind){
            0 -> (url as String).let {
                activity.searchField.setText(it)
                // The cursor goes to the end of the inserted text.
                activity.searchField.setSelection(
                    it.length)

            }
            else -> (url as (Uri) -> Unit).let {
                // The callback is stored before launching so the picker result can reach it.
                activity.pendingUrlCallback = it
                activity.pickerLauncher.launch(arrayOf("image/*"))

            }
        }
}
