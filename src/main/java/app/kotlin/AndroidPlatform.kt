/*
 * Supplies Android-specific TLS and certificate behaviour for the Platform base class. A list of
 * socket extensions is built and filtered once per instance. Socket configuration and protocol
 * selection both pick the first extension that claims a socket, so list order decides precedence.
 * Certificate chain cleaning prefers the platform trust manager extensions and falls back to an
 * index built from the trust manager.
 */
package app.kotlin

import android.net.http.X509TrustManagerExtensions
import android.os.Build
import android.security.NetworkSecurityPolicy

import certificates.ChainCleaner

import tls.AlternateSocketAdapter
import tls.Android29Extension
import tls.PlatformSocketAdapter
import tls.ProviderExtension
import tls.ProviderSocketAdapter
import tls.TlsExtension
import tls.TrustAnchorFinder

import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

class AndroidPlatform : Platform() {
    /**
     * Android29Extension is added only on the Dalvik runtime at SDK 29 or above, and isSupported
     * removes extensions unusable on this device.
     */
    val supportedProviders: List<TlsExtension> = listOfNotNull(
        if (AppearanceSettings2.isDalvikRuntime() && Build.VERSION.SDK_INT >= 29) Android29Extension() else null,
        ProviderExtension(PlatformSocketAdapter.factory),
        ProviderExtension(ProviderSocketAdapter.factory),
        ProviderExtension(AlternateSocketAdapter.factory),
    ).filter { it.isSupported() }

    override fun buildCertificateChainCleaner(trustManager: X509TrustManager): CertificateChainCleaner {
        // The X509TrustManagerExtensions constructor throws IllegalArgumentException for trust
        // managers it cannot wrap; that case yields null and selects ChainCleaner.
        val extensions = try {
            X509TrustManagerExtensions(trustManager)
        } catch (_: IllegalArgumentException) {
            null
        }

        return extensions?.let { TrustAnchorFinder(trustManager, it) }
            ?: ChainCleaner(buildTrustRootIndex(trustManager))
    }

    override fun configureTlsSocket(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
        val provider = supportedProviders.firstOrNull { it.matchesSocket(sslSocket) }
        // With no matching extension the socket is left unconfigured, and selectProtocol returns
        // null for it.
        if (provider != null) {
            provider.configureTlsExtensions(sslSocket, hostname, protocols)
        }
    }

    override fun selectProtocol(sslSocket: SSLSocket): String? {
        val provider = supportedProviders.firstOrNull { it.matchesSocket(sslSocket) }
        return provider?.getSelectedProtocol(sslSocket)
    }

    override fun isCleartextTrafficPermitted2(hostname: String): Boolean {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname)
    }

    companion object {
        /**
         * Uses the same runtime and SDK test that gates Android29Extension, evaluated once when
         * the class initialises.
         */
        val isAvailable: Boolean =
            AppearanceSettings2.isDalvikRuntime() && Build.VERSION.SDK_INT >= 29
    }
}
