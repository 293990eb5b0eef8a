/*
 * Adds public-key pinning on top of the platform's certificate checks. NokoPinning decides which
 * URLs are pinned and holds the pin set. PinningTrustManager wraps a platform X509TrustManager: it
 * hands every standard check to that manager, then requires a certificate in the server chain
 * whose key is pinned. With the pin set empty, it accepts exactly what the platform manager
 * accepts.
 */
package chat.noko.core.api

import chat.noko.core.platform.NokoConfig
import java.net.URI
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlin.io.encoding.Base64

/**
 * Certificate pinning for the api-server: only https URLs on the release api-server's host are
 * pinned, so a local or debug server (plain http, or another host) never is.
 */
object NokoPinning {
    /** SHA-256 of the pinned certificates' SubjectPublicKeyInfo, Base64. Empty: no pin is set. */
    val pins: Set<String> = emptySet()

    fun shouldPinUrl(url: String): Boolean {
        // A URL that fails to parse is never pinned.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        // The release server address is parsed on each call; if it fails to parse or has no host,
        // nothing is pinned.
        val pinnedHost = runCatching { URI(NokoConfig.releaseApiServer).host }.getOrNull() ?: return false
        // Hosts are compared ignoring case; a URL with a null host never matches.
        return uri.host.equals(pinnedHost, ignoreCase = true)
    }
}

/**
 * Runs the platform's CA checks through [platform], then requires a certificate of the chain whose
 * public key is one of [NokoPinning.pins] (when any pin is set).
 */
class PinningTrustManager(private val platform: X509TrustManager) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        platform.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        // The platform check runs first, so a chain that fails CA validation is rejected before
        // any pin is consulted; a matching pin never replaces that check.
        platform.checkServerTrusted(chain, authType)
        val pins = NokoPinning.pins
        if (pins.isEmpty()) return
        val sha = MessageDigest.getInstance("SHA-256")
        // Any certificate in the chain may match, leaf or intermediate. Each key's encoded bytes
        // are hashed and Base64-encoded for comparison with the pin strings. The same digest is
        // reused because digest() resets it.
        if (chain.none { Base64.encode(sha.digest(it.publicKey.encoded)) in pins }) {
            throw CertificateException("Server certificate does not match the pinned keys")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = platform.acceptedIssuers
}
