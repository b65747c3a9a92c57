/*
 * Finds the trusted issuer of a certificate by calling, through reflection, a lookup method
 * supplied from outside on the given trust manager.
 */
package app.kotlin

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

import certificates.TrustRootIndex

class CustomTrustRootIndex(
    val trustManager: X509TrustManager,
    val findByIssuerAndSignatureMethod: Method,
) : TrustRootIndex {

    override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
        return try {
            // If the invoked method itself throws, the InvocationTargetException is read as no
            // trusted issuer and null is returned. An IllegalAccessException means the method
            // cannot be called at all and is raised as an AssertionError.
            val trustAnchor = findByIssuerAndSignatureMethod.invoke(trustManager, cert) as TrustAnchor?
            trustAnchor?.trustedCert
        } catch (e: IllegalAccessException) {
            throw AssertionError("unable to get issues and signature", e)
        } catch (e: InvocationTargetException) {
            null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomTrustRootIndex) return false
        return trustManager == other.trustManager && findByIssuerAndSignatureMethod == other.findByIssuerAndSignatureMethod
    }

    /**
     * Combines both fields with the factor 31, matching equals so that equal indexes hash alike.
     */
    override fun hashCode(): Int {
        var result = trustManager.hashCode()
        result = 31 * result + findByIssuerAndSignatureMethod.hashCode()
        return result
    }

    override fun toString(): String {
        return "CustomTrustRootIndex(trustManager=$trustManager, findByIssuerAndSignatureMethod=$findByIssuerAndSignatureMethod)"
    }
}
