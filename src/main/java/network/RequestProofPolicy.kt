package network

data class RequestProofPolicy(
    val supportedVersions: List<String>,
    val preferredVersion: String,
    val challengeSupported: Boolean,
) {
    // Uses the parsed preferred version when supported, otherwise "2" if supported, else "1".
    fun selectVersion(): String {
        // If parseVersion gives null or an unsupported value, preferredVersion is ignored.
        val candidate = parseVersion(preferredVersion)
        return when {
            candidate != null && supportedVersions.contains(candidate) -> candidate
            // An empty supportedVersions list still yields "1".
            supportedVersions.contains("2") -> "2"
            else -> "1"
        }
    }
}

// A version as the server writes it: "2", " 2 " or "v2" gives "2"; a blank value gives null.
fun parseVersion(value: String): String? = value.trim().removePrefix("v").trim().ifEmpty { null }

/**
 * The one factory for the proof policy, fed by the client config, the session_ready features and
 * the cached preferences. Unparseable versions are dropped; a missing preferred version is "".
 */
fun requestProofPolicyFrom(
    serverRequestProofVersions: List<String>?,
    serverPreferredVersion: String?,
    challengeSupported: Boolean,
): RequestProofPolicy = RequestProofPolicy(
    supportedVersions = serverRequestProofVersions.orEmpty().mapNotNull(::parseVersion).distinct(),
    preferredVersion = serverPreferredVersion?.let(::parseVersion).orEmpty(),
    challengeSupported = challengeSupported,
)
