/*
 * Checks TLS certificate pins in shadow mode. Each request proceeds normally first. For configured
 * hosts with a handshake, the peer certificates are then checked against the pins, and a mismatch
 * is logged as a warning while the response is still returned.
 */
package network

import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.Response
import app.log.Telemetry

class PinShadowInterceptor(
    private val config: TlsPinningConfig,
    private val telemetry: Telemetry,
) : Interceptor {
    /**
     * Every configured host gets the same full list of pins.
     */
    private val pinner: CertificatePinner = CertificatePinner.Builder().apply {
        config.hosts.forEach { host ->
            add(host, *config.pins.toTypedArray())
        }
    }.build()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The request is sent before any check, so a pin failure can never block or alter the
        // response.
        val response = chain.proceed(request)
        val host = request.url.host
        if (host !in config.hosts) return response
        // A response without a handshake, such as plain HTTP, skips the check.
        val handshake = response.handshake ?: return response
        runCatching {
            pinner.check(host, handshake.peerCertificates)
        }.onFailure { throwable ->
            telemetry.logWarn(
                "client.tls_pin_shadow_mismatch",
                extras = mapOf(
                    "host" to host,
                    "mode" to config.mode,
                    "profile_version" to "android-security-2026-04-09",
                    "message_text" to (throwable.message ?: throwable::class.java.simpleName),
                ),
            )
        }
        return response
    }
}
