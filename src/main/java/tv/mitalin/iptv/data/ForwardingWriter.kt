package tv.mitalin.iptv.data

/** Writer that forwards each written chunk to an [EncryptedCacheWriter] without buffering */
internal class ForwardingWriter(private val sink: EncryptedCacheWriter) : java.io.Writer() {
    override fun write(chars: CharArray, off: Int, len: Int) { sink.write(String(chars, off, len)) }
    /**
     * flush and close do nothing, so the sink's lifetime stays with its owner.
     */
    override fun flush() {}
    override fun close() {}
}
