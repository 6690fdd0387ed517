package app.settings.tasks

import network.ClientConfig
import network.ServerMessageCodec
import okhttp3.Request
import security.requestProofPolicy
import xyz.bridevel.ime.settings.SettingsActivity

private suspend fun SettingsActivity.clientConfigFetch() {
    val remoteConfig = runCatching {
        val publicConfigKey = "PUBLIC_CONFIG_KEY_PLACEHOLDER"
        val requestBuilder = Request.Builder()
        requestBuilder.url(apiClient.endpointUrl("/v1/client-config"))
        // The key header is only sent when a key is configured.
        if (!publicConfigKey.isBlank()) {
            requestBuilder.header("X-NKB-Public-Config-Key", publicConfigKey)
        }
        requestBuilder.method("GET", null)
        // Decoding runs inside runCatching, so a malformed body takes the same failure path as a
        // network error.
        apiClient.executeRequest(requestBuilder.build()) { body ->
            ServerMessageCodec.json.decodeFromString(ClientConfig.serializer(), body)
        }
    }.getOrElse { error ->
        telemetry.trackEvent(
            "client.settings_client_config_failed",
            fields = mapOf("message_text" to (error.message ?: error::class.java.simpleName))
        )
        // On failure the previous clientConfig and cached proof policy are kept; only the summary
        // refreshes.
        refreshSummary()
        return
    }
    clientConfig = remoteConfig
    val policy = remoteConfig.securityPolicy
    // A missing securityPolicy gives null versions, and challenge support defaults to true.
    cacheRequestProofPolicy(
        requestProofPolicy(
            policy?.requestProofVersions,
            policy?.requestProofPreferredVersion,
            policy?.requestProofChallengeSupported ?: true
        )
    )
    refreshSummary()
}

fun ClientConfigFetch(activity: SettingsActivity): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { activity.clientConfigFetch() }
