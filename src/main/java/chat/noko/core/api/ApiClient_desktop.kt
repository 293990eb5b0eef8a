package chat.noko.core.api

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore

import javax.net.ssl.SSLException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Desktop (JVM) ktor client factory using the CIO engine.
 *
 * [common] is applied FIRST. When [baseUrl] is a pinned host, the CIO engine's
 * https block then installs a [PinningTrustManager] wrapping the platform-default
 * trust manager. Off pinned hosts, `common(this)` runs unchanged.
 */
fun createPinnedHttpClient(baseUrl: String, common: HttpClientConfig<*>.() -> Unit): HttpClient {
    // Whether to pin is decided once, when the client is built.
    val pin = NokoPinning.shouldPinUrl(baseUrl)
    return HttpClient(CIO) {
        // Runs before the pinning block, so a trustManager set by common is replaced by the
        // pinning one whenever pin is true.
        common(this)
        if (pin) {
            engine {
                https {
                    // The platform manager is built fresh for each pinned client, so its CA checks
                    // still run before the pin is applied.
                    trustManager = PinningTrustManager(platformTrustManager())
                }
            }
        }
    }
}

/** The JVM default trust manager (the platform baseline this pin layers on). */
private fun platformTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory load the JVM's default trusted CAs instead of a custom
    // store.
    factory.init(null as KeyStore?)
    // Throws NoSuchElementException if the default factory returns no X509TrustManager; otherwise
    // the first one found is taken.
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}

/**
 * Maps [e] to a [NetworkErrorKind], or null when it is not a network exception.
 * The most specific checks run first ([UnknownHostException] / [ConnectException]
 * / [SocketTimeoutException] all extend [IOException]).
 */
fun classifyNetworkException(e: Throwable): NetworkErrorKind? = when (e) {
    is UnknownHostException -> NetworkErrorKind.Unreachable
    is ConnectException -> NetworkErrorKind.ServerUnreachable
    is SocketTimeoutException -> NetworkErrorKind.Timeout
    is SSLException -> NetworkErrorKind.TlsFailed
    is IOException -> NetworkErrorKind.Generic
    else -> null
}
