package tv.mitalin.iptv.data

import java.io.ByteArrayInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

/**
 * ObjectInputStream that refuses every class whose name is not in [allowed],
 * throwing [InvalidClassException] before the class is loaded. Proxy classes
 * are rejected outright.
 */
public class AllowlistObjectInputStream(private val allowed: Set<String>, stream: ByteArrayInputStream) :
    ObjectInputStream(stream) {

    override fun resolveClass(desc: ObjectStreamClass): Class<*> {
        // Exact name match, checked before super.resolveClass can load the class.
        if (!allowed.contains(desc.name)) {
            throw InvalidClassException(desc.name)
        }
        return super.resolveClass(desc)
    }

    override fun resolveProxyClass(interfaces: Array<String>): Class<*> {
        // Proxies name only interfaces, so they cannot be matched against the allowlist.
        throw InvalidClassException("Proxy classes are not backup preferences")
    }
}
