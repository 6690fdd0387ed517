package network

import app.log.Telemetry
import okhttp3.OkHttpClient

/**
 * The OkHttpClient shared by the HTTP API, the update download and the voice socket. TLS pins are
 * only shadow-checked: the tree carries no pins, so the config is mode "off" with none.
 */
fun createHttpClient(telemetry: Telemetry): OkHttpClient =
    OkHttpClient.Builder()
        .addNetworkInterceptor(PinShadowInterceptor(TlsPinningConfig("off", ArrayList(), LinkedHashSet()), telemetry))
        .build()
