/*
 * Copies an image from a content Uri into app-private storage as a small PNG and returns the new
 * file's Uri string, or null on any rejection. save() runs in a fixed order: it checks the
 * declared byte size, reads only the image bounds, and picks a power-of-two subsample. It then
 * decodes, scales the longer side down to at most 256 pixels, deletes earlier files for the same
 * owner and slot, and writes a timestamped file. Both bitmaps are recycled in the finally block,
 * whichever way the method exits.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

class CustomLogoSaver(
    context: Context,
    private val uri: Uri,
    private val ownerId: Long,
    private val slot: Int,
) {
    /**
     * The application context is kept so the saver holds no reference to a shorter-lived context.
     */
    private val context: Context = context.applicationContext

    fun save(): String? {
        val contentResolver = context.contentResolver
        // An error while opening gives null, and an unknown length is reported as -1, so only a
        // known size above the limit rejects the image.
        val declaredSize = runCatching {
            contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
        }.getOrNull()
        if (declaredSize != null && declaredSize > MAX_LOGO_BYTES) {
            return null
        }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap; only the out* dimensions are filled in.
        val boundsInput = contentResolver.openInputStream(uri) ?: return null
        boundsInput.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        // Doubling keeps the sample size a power of two. A 2000x1000 image tests 1000 against 512
        // at size 2, then stops at 4, giving about 500x250.
        while (bounds.outWidth / sampleSize > MAX_SOURCE_DIMENSION ||
            bounds.outHeight / sampleSize > MAX_SOURCE_DIMENSION
        ) {
            sampleSize *= 2
        }

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val source = contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: return null

        var output: Bitmap? = null
        try {
            // For a 500x250 decode, factor = 256/500 = 0.512, so the output is 256x128;
            // coerceAtLeast(1) keeps very thin images at least one pixel wide.
            val target = if (maxOf(source.width, source.height) > MAX_LOGO_DIMENSION) {
                val factor = MAX_LOGO_DIMENSION.toFloat() / maxOf(source.width, source.height)
                Bitmap.createScaledBitmap(
                    source,
                    (source.width * factor).toInt().coerceAtLeast(1),
                    (source.height * factor).toInt().coerceAtLeast(1),
                    true,
                ).also { output = it }
            } else {
                source
            }

            val directory = File(context.filesDir, "custom_logos").apply { mkdirs() }
            val prefix = "${ownerId}_${slot}_"
            // Files with this owner and slot prefix are removed, so each pair keeps one logo file.
            directory.listFiles()
                ?.filter { it.name.startsWith(prefix) }
                ?.forEach { runCatching { it.delete() } }
            val file = File(directory, "$prefix${System.currentTimeMillis()}.png")
            val saved = FileOutputStream(file).use { fileOutput ->
                target.compress(Bitmap.CompressFormat.PNG, 100, fileOutput)
            }
            if (!saved) runCatching { file.delete() }
            return if (saved) Uri.fromFile(file).toString() else null
        } finally {
            // output is set only when a scaled copy was made; that copy is recycled separately
            // from source.
            output?.takeIf { it != source && !it.isRecycled }?.recycle()
            if (!source.isRecycled) source.recycle()
        }
    }

    private companion object {
        const val MAX_LOGO_BYTES = 10_485_760L
        const val MAX_SOURCE_DIMENSION = 512
        const val MAX_LOGO_DIMENSION = 256
    }
}
