/*
 * Runs one of two jobs, picked by the constructor. Mode 0 moves focus in a category RecyclerView
 * to a category's item. Mode 1 reads Matroska attachments from a media URI at a byte offset and
 * adds their fonts to an AssSession's font cache. Both modes keep their inputs in the same four
 * untyped fields, and each run branch casts them back, so a field only means what its mode's
 * constructor stored.
 */
package app.home.channels

import android.net.Uri
import android.os.Process
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceInputStream
import androidx.media3.datasource.DataSpec
import androidx.recyclerview.widget.RecyclerView
import app.subtitle.FontCache
import app.subtitle.AssSession
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream

class ScrollFocusOrPrefetchTask private constructor(
    private val mode: Int,
    private val generation: Long,
    private val owner: Any,
    private val target: Any,
    private val argument: Any?,
) : Runnable {

    // mode 0 — rebind focus after scroll
    constructor(
        category: Long,
        pendingScrollToken: CategoryAdapter,
        prevTab: RecyclerView,
        registry: String?,
    ) : this(
        mode = 0,
        owner = pendingScrollToken,
        target = prevTab,
        generation = category,
        argument = registry,
    )

    // mode 1 — prefetch the stream from the given offset
    constructor(factory: DataSource.Factory, builder: AssSession, uri: Uri, loadGeneration: Long) : this(
        mode = 1,
        owner = factory,
        target = builder,
        argument = uri,
        generation = loadGeneration,
    )

    override fun run() {
        when (mode) {
            0 -> runRebindFocus()
            else -> runPrefetchThumbnail()
        }
    }

    private fun runRebindFocus() {
        val pendingScrollToken = owner as CategoryAdapter
        val prevTab = target as RecyclerView
        val categoryKey = argument as String?
        val expectedCategory = generation

        // Guard 1: generation still matches
        if (expectedCategory != pendingScrollToken.pendingScrollToken) return

        // Guard 2: prevTab is visible && focus not outside
        if (!prevTab.isShown || CategoryAdapter.isFocusOutside(prevTab)) return

        // A null category key, or one the adapter cannot find, ends the run without scrolling.
        val position = pendingScrollToken.indexOfCategory(categoryKey ?: return)
        if (position < 0) return

        // Guard 3: focused item is already on the correct position
        val alreadyFocused = prevTab.findFocus()
            ?.let { prevTab.findContainingItemView(it) }
            ?.let { prevTab.getChildViewHolder(it) }
            ?.bindingAdapterPosition ?: -1
        // The focused position is -1 when nothing inside the list has focus, so in that case focus
        // is moved.
        if (alreadyFocused == position) return

        val focusedHolder = prevTab.findViewHolderForAdapterPosition(position)
        if (focusedHolder != null) {
            focusedHolder.itemView.requestFocus()
        } else {
            // An unbound item has no view to focus, so the list scrolls and a FocusItemRunnable
            // with the same generation and position is posted to run later on the view's queue.
            prevTab.scrollToPosition(position)
            prevTab.post(FocusItemRunnable(expectedCategory, pendingScrollToken, prevTab, position))
        }
    }

    private fun runPrefetchThumbnail() {
        val builder = owner as DataSource.Factory
        val targetView = target as AssSession
        val uri = argument as Uri
        val loadGeneration = generation

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        val newDataSource = builder.createDataSource()
        // The new source is published on the session while reading, and the finally block takes it
        // back.
        targetView.dataSource.set(newDataSource)

        try {
            if (targetView.closed.get()) return
            val isCustomScheme = listOf("http", "https").contains(uri.scheme)
            // For http and https the offset goes into a Range header of 33,554,432 bytes and the
            // DataSpec starts at 0; other schemes use the offset as the DataSpec position. Offset
            // 1000 gives bytes=1000-33555431.
            val rangeEnd = 33_554_431L + loadGeneration
            val headers = if (isCustomScheme)
                mapOf("Range" to "bytes=$loadGeneration-$rangeEnd")
            else
                emptyMap()
            val position = if (isCustomScheme) 0L else loadGeneration

            val dataSpec = DataSpec.Builder()
                .setUri(uri)
                .setPosition(position)
                .setHttpRequestHeaders(headers)
                .build()

            val inputStream = DataSourceInputStream(newDataSource, dataSpec)
            inputStream.open()
            // A missing Content-Range header counts as a mismatch, as does any range starting
            // elsewhere than the requested offset.
            if (isCustomScheme) {
                val contentRange = newDataSource.responseHeaders.entries
                    .firstOrNull { it.key.equals("Content-Range", ignoreCase = true) }
                    ?.value
                    ?.firstOrNull()
                // The server ignored the requested range, so nothing is read
                if (!(contentRange ?: "").startsWith("bytes $loadGeneration-")) return
            }
            inputStream.use { raw ->
                BufferedInputStream(raw, 64 * 1024).use { buffered ->
                    readAttachedFonts(buffered, targetView.cache)
                }
            }
        } catch (_: Exception) {
            // Prefetch failures are ignored
        } finally {
            // The source is closed even after an early return or an error; close errors are
            // dropped.
            runCatching { newDataSource.close() }
            // The shared reference is cleared only while it still holds this source, so a source
            // stored there meanwhile by someone else is left in place.
            while (!targetView.dataSource.compareAndSet(newDataSource, null) &&
                targetView.dataSource.get() === newDataSource
            ) {
            }
        }
    }
}

/**
 * Reads the Matroska attachments that [input] starts at and adds each attached file (name and
 * data) to [fonts], which keeps only real font files. Reading stops at the end of the
 * attachments element or of the stream.
 */
private fun readAttachedFonts(input: InputStream, fonts: FontCache) {
    val data = DataInputStream(input)
    // Counts bytes consumed; readNBytes and skipNBytes bypass readByte, so the loop adds their
    // lengths itself.
    var position = 0L
    fun readByte(): Int = data.readUnsignedByte().also { position++ }
    // An element id keeps its length marker: 1 to 4 bytes.
    fun readId(): Long {
        val first = data.read()
        if (first < 0) return -1L
        position++
        val length = Integer.numberOfLeadingZeros(first) - 23
        if (length !in 1..4) return -1L
        var id = first.toLong()
        repeat(length - 1) { id = (id shl 8) or readByte().toLong() }
        return id
    }
    // A size drops its length marker; all value bits set means an unknown size.
    fun readSize(): Long {
        val first = readByte()
        val length = Integer.numberOfLeadingZeros(first) - 23
        if (length !in 1..8) return -1L
        // The mask drops the marker bit: 0x82 gives length 1 and size 2, and 0x40 then 0x05 gives
        // length 2 and size 5; 0xFF alone leaves all value bits set, so it means unknown.
        var size = (first and (0xFF shr length)).toLong()
        var allOnes = size == (0xFF shr length).toLong()
        repeat(length - 1) {
            val b = readByte()
            if (b != 0xFF) allOnes = false
            size = (size shl 8) or b.toLong()
        }
        return if (allOnes) -1L else size
    }
    if (readId() != 0x1941A469L) return
    val attachmentsSize = readSize()
    // With an unknown size the loop ends only on a failed id or size read, or on an exception from
    // the stream.
    val end = if (attachmentsSize < 0) Long.MAX_VALUE else position + attachmentsSize
    while (position < end) {
        val id = readId()
        if (id < 0) return
        val size = readSize()
        if (size < 0) return
        if (id == 0x61A7L) {
            var name = ""
            var bytes: ByteArray? = null
            val fileEnd = position + size
            while (position < fileEnd) {
                val childId = readId()
                val childSize = readSize()
                if (childId < 0 || childSize < 0 || childSize > Int.MAX_VALUE) return
                // Every child, whatever its id, is read whole into memory; a short read means the
                // stream ended and stops all parsing.
                val value = data.readNBytes(childSize.toInt())
                if (value.size.toLong() != childSize) return
                position += childSize
                when (childId) {
                    0x466EL -> name = String(value, Charsets.UTF_8)
                    0x465CL -> bytes = value
                }
            }
            // A file without a data child adds nothing; if a child repeats, its last value is the
            // one used.
            bytes?.let { fonts.addFont(name, it) }
        } else {
            // skipNBytes throws EOFException if the stream ends before size bytes, and that
            // exception reaches the caller.
            data.skipNBytes(size)
            position += size
        }
    }
}
