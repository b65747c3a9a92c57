/*
 * Debounces logo preview lookups while text is typed. Each change removes the preview task still
 * waiting on the handler and posts a new UiTask with the current text after 350 ms. Only the last
 * change in a quick burst reaches the preview.
 */
package app.ui

import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

class LogoPreviewTextWatcher(val pendingSearchRef: Ref.ObjectRef<Runnable?>, val handler: Handler, val previewImage: ImageView, val statusView: TextView, val activity: AppCompatActivity, val accentColour: Int) : TextWatcher  {
    override fun afterTextChanged(p0: Editable?) {
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        val pendingSearch = pendingSearchRef.element
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch)
        }

        val rawQuery = p0?.toString() ?: ""
        val runnable = UiTask(accentColour, previewImage, statusView, activity, rawQuery)
        // Keeping the posted runnable in the shared reference is what lets the next change cancel
        // it.
        pendingSearchRef.element = runnable
        handler.postDelayed(runnable, 350)
    }
}
