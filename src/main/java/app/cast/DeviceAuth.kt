/*
 * Builds a Cast device-authentication challenge and checks the device's reply with a small
 * hand-written protobuf encoder and reader. A caller sends the bytes from buildAuthPayload, then
 * passes the reply, the same sender nonce and the peer's TLS certificate to verifyDeviceAuth. That
 * method decodes the nested reply with parseFields and validates the device certificate chain
 * against trustedRoots through isChainTrusted. It then checks an RSA signature over the nonce
 * followed by the TLS certificate. Parse, certificate and signature failures inside it yield false
 * rather than an exception.
 */
package app.cast

import java.io.ByteArrayOutputStream
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object DeviceAuth {

    /**
     * Resolved on first use, so the CA list is loaded once and shared by every later
     * verifyDeviceAuth call.
     */
    val trustedRoots: Lazy<List<X509Certificate>> = lazy { CastCertificates.TRUSTED_CA_CERTIFICATES }

    // Encodes the auth challenge and wraps it as field 1 of the outer message.
    fun buildAuthPayload(senderNonce: ByteArray): ByteArray {
        // Shorter nonces throw IllegalArgumentException. The nonce is written verbatim, so its
        // size sets the length prefix.
        require(senderNonce.size >= 16) { "Cast sender_nonce must be at least 16 bytes" }

        // With a 16-byte nonce the inner message is 08 01, then 12 10 plus the nonce, then 18 01,
        // 22 bytes in all. The outer wrapper adds 0A 16, giving 24 bytes.
        val auth = java.io.ByteArrayOutputStream(32)
        auth.write(0x08) // field 1 = 1
        auth.write(1)

        auth.writeLengthDelimited(2, senderNonce) // sender_nonce

        auth.write(0x18) // field 3 = 1
        auth.write(1)

        val authBytes = auth.toByteArray()
        val message = java.io.ByteArrayOutputStream(authBytes.size + 8)
        message.writeLengthDelimited(1, authBytes)
        return message.toByteArray()
    }

    fun verifyDeviceAuth(
        deviceAuthPayload: ByteArray,
        senderNonce: ByteArray,
        peerTlsCertificate: java.security.cert.X509Certificate
    ): Boolean {
        // Read before runCatching, so a failure while loading the roots propagates instead of
        // becoming false.
        val roots = trustedRoots.value

        return runCatching {
            val message = parseFields(deviceAuthPayload)
            // A reply carrying outer field 3 is rejected outright. Only field 2 is taken as the
            // auth body, and only its first occurrence is used.
            if (message.bytesFields.containsKey(3)) return false
            val authData = message.bytesFields[2]?.firstOrNull() ?: return false

            val auth = parseFields(authData)
            // Field 1 holds the bytes later checked as the signature. Fields 2 and 3 hold the DER
            // leaf and any intermediates.
            val nonce = auth.bytesFields[1]?.firstOrNull() ?: return false
            val leafCertBytes = auth.bytesFields[2]?.firstOrNull() ?: return false
            val intermediates = auth.bytesFields[3].orEmpty()
            val responseNonce = auth.bytesFields[5]?.firstOrNull()
            // Field 5 is optional, but when present it must equal the nonce this side sent.
            if (responseNonce != null && !responseNonce.contentEquals(senderNonce)) return false
            // An absent field 6 counts as 0, which is what permits the SHA-1 attempt below.
            val hashAlgorithm = auth.varintFields[6]?.firstOrNull() ?: 0

            val factory = CertificateFactory.getInstance("X.509")
            val leaf = factory.generateCertificate(java.io.ByteArrayInputStream(leafCertBytes)) as X509Certificate
            // Throws for an expired or not-yet-valid leaf. The outer runCatching turns that, and
            // any cast or parse error, into false.
            leaf.checkValidity()
            val parsedIntermediates = intermediates.map { factory.generateCertificate(java.io.ByteArrayInputStream(it)) as X509Certificate }
            if (!isChainTrusted(leaf, parsedIntermediates, roots)) return false

            // The device signs the sender nonce followed by the peer's TLS certificate.
            val signedData = ByteArray(senderNonce.size + peerTlsCertificate.encoded.size)
            System.arraycopy(senderNonce, 0, signedData, 0, senderNonce.size)
            System.arraycopy(peerTlsCertificate.encoded, 0, signedData, senderNonce.size, peerTlsCertificate.encoded.size)

            // Any provider, key or signature exception counts as a failed check, so the next
            // algorithm can still be tried.
            fun verify(algorithm: String): Boolean {
                return runCatching {
                    val signature = Signature.getInstance(algorithm)
                    signature.initVerify(leaf.publicKey)
                    signature.update(signedData)
                    signature.verify(nonce)
                }.getOrDefault(false)
            }

            // SHA-256 is tried first whatever field 6 holds.
            if (verify("SHA256withRSA")) return true
            // SHA-1 fallback is only allowed when field 6 is absent or zero.
            if (hashAlgorithm == 0 && verify("SHA1withRSA")) return true
            false
        }.getOrDefault(false)
    }

    // Follows issuer links from the leaf, at most 7 steps, until a trusted root signs the chain.
    fun isChainTrusted(
        leaf: X509Certificate,
        intermediates: List<X509Certificate>,
        roots: List<X509Certificate>
    ): Boolean {
        val rootsByIssuer = roots.associateBy { it.subjectX500Principal }
        val intermediatesBySubject = intermediates.associateBy { it.subjectX500Principal }
        var current = leaf
        val seen = hashSetOf<javax.security.auth.x500.X500Principal>()

        // Each pass looks for a root before an intermediate, so the walk ends as soon as a root
        // matches. For leaf, then A, then root, pass one verifies the leaf with A and pass two
        // finds the root as A's issuer.
        repeat(7) {
            // A repeated subject means the issuer links loop back, so the chain is refused.
            if (!seen.add(current.subjectX500Principal)) return false
            val root = rootsByIssuer[current.issuerX500Principal]
            if (root != null) {
                return runCatching {
                    root.checkValidity()
                    // getBasicConstraints returns -1 for a certificate without the CA flag, so
                    // such a certificate cannot act as signer.
                    if (root.basicConstraints < 0) return false
                    current.verify(root.publicKey)
                    true
                }.getOrDefault(false)
            }

            // Intermediates are matched only by subject name, and a missing link ends the walk
            // with false.
            val intermediate = intermediatesBySubject[current.issuerX500Principal] ?: return false
            val verified = runCatching {
                intermediate.checkValidity()
                if (intermediate.basicConstraints < 0) return false
                current.verify(intermediate.publicKey)
                true
            }.getOrDefault(false)
            if (!verified) return false
            current = intermediate
        }
        // Reached after seven passes without meeting a root.
        return false
    }

    fun ByteArrayOutputStream.writeLengthDelimited(fieldNumber: Int, data: ByteArray) {
        // The tag packs the field number above wire type 2, so field 2 gives (2 shl 3) or 2 =
        // 0x12.
        writeVarint((fieldNumber shl 3) or 2)
        writeVarint(data.size)
        write(data)
    }

    /**
     * The distinct JVM name avoids a clash with the extension above, which compiles to the same
     * parameter list.
     */
    @JvmName("writeLengthDelimitedTo")
    fun writeLengthDelimited(out: ByteArrayOutputStream, fieldNumber: Int, data: ByteArray) = out.writeLengthDelimited(fieldNumber, data)

    fun ByteArrayOutputStream.writeVarint(value: Int) {
        var v = value
        // Emits seven bits per byte, low bits first, with the high bit marking continuation, so
        // 300 becomes AC 02. A negative value takes five bytes because ushr shifts in zeros.
        while (v and -0x80 != 0) {
            write((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        write(v and 0x7F)
    }

    // Minimal protobuf reader: collects varint and length-delimited fields by number,
    // stopping at the first unsupported wire type or malformed length.
    fun parseFields(bytes: ByteArray): ParsedProto {
        var index = 0
        val varints = mutableMapOf<Int, MutableList<Int>>()
        val byteFields = mutableMapOf<Int, MutableList<ByteArray>>()
        // Shares index with the loop below and stops at the end of input, so a truncated varint
        // returns the bits gathered so far.
        fun readVarint(): Int {
            var result = 0
            var shift = 0
            while (index < bytes.size) {
                val value = bytes[index++].toInt() and 0xFF
                result = result or ((value and 0x7F) shl shift)
                if (value and 0x80 == 0) break
                shift += 7
            }
            return result
        }
        // Repeated fields keep every occurrence in order, which is how verifyDeviceAuth gets the
        // whole intermediate list.
        while (index < bytes.size) {
            val tag = readVarint()
            val wireType = tag and 0x7
            val field = tag ushr 3
            // A zero byte decodes to tag 0, and field 0 is never valid, so parsing ends there.
            if (field <= 0) break
            when (wireType) {
                0 -> {
                    val value = readVarint()
                    varints.getOrPut(field) { mutableListOf() }.add(value)
                }
                2 -> {
                    val length = readVarint()
                    // A length running past the end stops parsing and keeps the fields read so far
                    // instead of throwing.
                    if (length < 0 || index + length > bytes.size) break
                    val value = bytes.copyOfRange(index, index + length)
                    index += length
                    byteFields.getOrPut(field) { mutableListOf() }.add(value)
                }
                else -> break
            }
        }
        return ParsedProto(varints, byteFields)
    }
}
