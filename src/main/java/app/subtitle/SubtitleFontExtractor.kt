/*
 * Extends MatroskaExtractor so it reads attachment elements as well. Attachment ids are classified
 * as master or binary, and the name, mime type and data of each attached file are collected while
 * it is open, then handed to FontCache when it closes. Seek entries are also followed, so the
 * absolute offset of the attachments element is known before the first cluster. Per-file fields
 * reset at each attached-file start, and seek fields reset at each seek start.
 */
package app.subtitle

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.mkv.MatroskaExtractor
import androidx.media3.extractor.text.SubtitleParser
import tv.mitalin.iptv.util.FontDownloadTrigger

/**
 * Extractor that collects font attachments from Matroska files into [fonts].
 *
 * When the seek head points at an attachments element and no font has been
 * collected by the first cluster, the position of that element is passed to
 * [onFontsReady].
 */
@UnstableApi
class SubtitleFontExtractor(
    private val fonts: FontCache,
    private val onFontsReady: FontDownloadTrigger?
) : MatroskaExtractor(
    /* subtitleParserFactory = */ SubtitleParser.Factory.UNSUPPORTED,
    /* flags               = */ MatroskaExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA
) {
    // ---- state -------------------------------------------------------------
    private var fileName = ""
    private var mimeType = ""
    private var fileData: ByteArray? = null
    private var callbackFired = false
    /**
     * The id taken from the current seek entry's SeekID, or -1 until one is read.
     */
    private var fileUid = -1L
    private var seekPosition = -1L
    /**
     * Absolute position of the attachments element, or -1 while no seek entry has pointed at it.
     */
    private var clusterOffset = -1L
    /**
     * Content start of the segment; seek positions are added to it.
     */
    private var segmentStart = 0L

    // ---- element classification -------------------------------------------
    override fun getElementType(id: Int): Int =
        when (id) {
            ID_ATTACHED_FILE,
            ID_ATTACHMENTS -> TYPE_MASTER

            ID_FILE_NAME,
            ID_FILE_MIME_TYPE,
            ID_FILE_DATA -> TYPE_BINARY

            else        -> super.getElementType(id)
        }

    /**
     * Makes attachments a top-level element alongside the ones the base class recognises.
     */
    override fun isLevel1Element(id: Int): Boolean {
        return when {
            ID_ATTACHMENTS == id -> true
            else -> super.isLevel1Element(id)
        }
    }

    override fun startMasterElement(
        id: Int,
        contentPosition: Long,
        contentSize: Long
    ) {
        super.startMasterElement(id, contentPosition, contentSize)
        if (ID_SEGMENT == id) segmentStart = contentPosition
        if (ID_SEEK == id) {
            fileUid = -1L
            seekPosition = -1L
        }
        // At a cluster, report the attachments position once if it is known
        // and no font has been collected yet.
        if (ID_CLUSTER == id &&
            clusterOffset >= 0 &&
            !callbackFired &&
            fonts.getFonts().isEmpty()
        ) {
            callbackFired = true
            onFontsReady?.invoke(clusterOffset)
        }

        // Clears the previous attachment's fields so they never carry over into the next one.
        if (id == ID_ATTACHED_FILE) {
            mimeType = ""
            fileName = ""
            fileData = null
        }
    }

    // ---- value collectors ---------------------------------------------------
    override fun endMasterElement(id: Int) {
        // The sum is only formed when it stays below Long.MAX_VALUE; segmentStart 52 and
        // seekPosition 1000 give 1052.
        if (id == ID_SEEK &&
            fileUid == ID_ATTACHMENTS.toLong() &&
            seekPosition >= 0 &&
            seekPosition < Long.MAX_VALUE - segmentStart
        ) {
            clusterOffset = segmentStart + seekPosition
        }
        // At the end of an attached file, keep it in the cache when its mime
        // type or file name marks it as a font.
        if (id == ID_ATTACHED_FILE) {
            // Extensions are compared without regard to case, and the mime type was already
            // lowercased when it was read.
            if (mimeType.contains("font") ||
                fileName.endsWith(".ttf", true) ||
                fileName.endsWith(".otf", true) ||
                fileName.endsWith(".ttc", true)
            ) {
                fileData?.let { fonts.addFont(fileName, it) }
            }
            // The data is released after every attached file, whether or not it was a font.
            fileData = null
        }
        super.endMasterElement(id)
    }

    override fun binaryElement(id: Int, contentSize: Int, input: ExtractorInput) {
        when (id) {
            ID_SEEK_ID -> {
                // The SeekID is peeked rather than consumed, so the base class still reads it. Its
                // bytes fold big-endian: 19 41 A4 69 becomes 0x1941A469, the attachments id.
                if (contentSize in 1..4) {
                    val buf = ByteArray(contentSize)
                    input.peekFully(buf, 0, contentSize)
                    input.resetPeekPosition()
                    fileUid = buf.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
                }
                super.binaryElement(id, contentSize, input)
            }

            ID_FILE_DATA -> {
                // Keeps data of 4 bytes to 16 MiB, the same range FontCache accepts, and skips
                // anything else.
                if (contentSize in 4..(16 * 1024 * 1024)) {
                    fileData = ByteArray(contentSize).also { input.readFully(it, 0, contentSize) }
                } else {
                    input.skipFully(contentSize)
                }
            }

            ID_FILE_NAME, ID_FILE_MIME_TYPE -> {
                // Values over 256 bytes are skipped; the name is cut at the first NUL character.
                if (contentSize in 1..256) {
                    val buf = ByteArray(contentSize)
                    input.readFully(buf, 0, contentSize)
                    if (id == ID_FILE_NAME)
                        fileName = String(buf).substringBefore('\u0000')
                    else mimeType = String(buf).lowercase();
                } else {
                    input.skipFully(contentSize)
                }
            }

            else -> {
                super.binaryElement(id, contentSize, input)
            }
        }
    }

    override fun integerElement(id: Int, value: Long) {
        // The base class takes the value first; only seek positions are recorded here.
        super.integerElement(id, value)

        if (id == ID_SEEK_POSITION) {
            seekPosition = value
        }
    }

    private companion object {
        /**
         * Type codes returned to the base reader for master and binary elements.
         */
        const val TYPE_MASTER = 1
        const val TYPE_BINARY = 4

        const val ID_SEGMENT = 0x18538067
        const val ID_SEEK = 0x4DBB
        const val ID_SEEK_ID = 0x53AB
        const val ID_SEEK_POSITION = 0x53AC
        const val ID_CLUSTER = 0x1F43B675
        const val ID_ATTACHMENTS = 0x1941A469
        const val ID_ATTACHED_FILE = 0x61A7
        const val ID_FILE_NAME = 0x466E
        const val ID_FILE_MIME_TYPE = 0x4660
        const val ID_FILE_DATA = 0x465C
    }
}
