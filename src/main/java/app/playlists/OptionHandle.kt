package app.playlists

import android.view.View

/** A row added to a menu dialog; its action may be set after the row is created. */
class OptionHandle {
    var view: View? = null
    var action: (() -> Unit)? = null
}
