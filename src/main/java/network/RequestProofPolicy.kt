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
