/*
 * Builds an ACTION_CREATE_DOCUMENT intent with the given MIME type and the input as the suggested
 * title, and returns the chosen Uri, or null unless the result is RESULT_OK with data.
 */
package app.document

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.i_2
import app.common.InputContentInfoHolder
import app.document.a_2

class CreateDocumentContract(
    private val mimeType: String,
) : a_2<String, Uri?>() {

    override fun a(context: i_2, input: String): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_TITLE, input)

    override fun b(context: i_2, input: String): InputContentInfoHolder? = null

    override fun c(intent: Intent?, resultCode: Int): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}
