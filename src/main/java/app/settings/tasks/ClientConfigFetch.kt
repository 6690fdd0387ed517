/*
 * Fetches the client configuration with a GET request, stores it on the activity, and caches a
 * request-proof policy built from its security section. The factory at the end wraps this as a
 * suspend CoroutineScope lambda for a coroutine builder. A failure in sending or decoding is
 * logged and returns early, which leaves the stored config and policy unchanged. The summary is
 * refreshed either way.
 */
package app.settings.tasks

import network.ClientConfigResponse
import network.ServerMessageCodec
import okhttp3.Request
import network.requestProofPolicyFrom
import xyz.bridevel.ime.settings.SettingsActivity

private suspend fun SettingsActivity.clientConfigFetch() {
    val remoteConfig = runCatching {
        val publicConfigKey = "YOUR_PUBLIC_CONFIG_KEY"
        val requestBuilder = Request.Builder()
        requestBuilder.url(apiClient.buildUrl("/v1/client-config"))
        // The key header is only sent when a key is configured.
        if (!publicConfigKey.isBlank()) {
            requestBuilder.header("X-NKB-Public-Config-Key", publicConfigKey)
        }
        requestBuilder.method("GET", null)
        apiClient.execute(requestBuilder.build()) { body ->
            ServerMessageCodec.json.decodeFromString(ClientConfigResponse.serializer(), body)
        }
    }.getOrElse { error ->
        telemetry.logInfo(
            "client.settings_client_config_failed",
            extras = mapOf("message_text" to (error.message ?: error::class.java.simpleName))
        )
        refreshSummary()
        return
    }
    clientConfig = remoteConfig
    val policy = remoteConfig.securityPolicy
    cacheRequestProofPolicy(
        requestProofPolicyFrom(
            policy?.requestProofVersions,
            policy?.requestProofPreferredVersion,
            policy?.requestProofChallengeSupported ?: true
        )
    )
    refreshSummary()
}

fun ClientConfigFetch(activity: SettingsActivity): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { activity.clientConfigFetch() }
