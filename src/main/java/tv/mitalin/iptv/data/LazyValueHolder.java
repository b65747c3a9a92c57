/*
 * Pairs a key with what B1.d_2.z returns for N0.e_2.PUBLICATION and an I1.i_2 bound to this
 * holder.
 */
package tv.mitalin.iptv.data;

public final class LazyValueHolder {

    public final String key;
    public final Object lazyValue;

    public LazyValueHolder(String key) {
        this.key = key;
        this.lazyValue = B1.d_2.z(N0.e_2.PUBLICATION, new I1.i_2(23, this));
    }

}
