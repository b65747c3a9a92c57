/*
 * Holds one TransferByteCounter reference, fixed at construction and exposed as a public final
 * field.
 */
package tv.mitalin.iptv.util;

public final class ProviderHolder {

    public final TransferByteCounter source;

    public ProviderHolder(TransferByteCounter transferByteCounter) {
        this.source = transferByteCounter;
    }
}
